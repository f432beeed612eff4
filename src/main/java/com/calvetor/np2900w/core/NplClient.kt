/*
 * Drives a framed request-and-reply session over one NplConnection. Each request is built with
 * NplWriter and sent, then expect reads frames until one of the wanted reply types arrives. Every
 * other frame goes through absorb, which records pause requests, the job's end, duplex events and
 * the first refusal, and fires the onEvent and onDup callbacks. The long waits (pageBegin,
 * waitDup, waitDone, sendPageData) check that recorded state on each turn so they can stop early.
 * hello must run first: the protocol flags come from its reply, and auth and firmwareBegin need
 * its nonce and serial.
 */
package com.calvetor.np2900w.core

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A high-level client over one [NplConnection].
 *
 * It sends frames and reads their replies. While it waits for one reply it also
 * notes the other frames that arrive: a pause request, a job event, the job's
 * end, a duplex event and a refusal.
 *
 * The client reads `proto2`…`proto5` after the `HELLO`, and only sends the frames
 * a printer of that protocol level understands.
 */
class NplClient(
    /** The transport. */
    val connection: NplConnection,
) : Closeable {
    /**
     * What a printer's `HELLO` reply says about it.
     */
    var hello: NplHello? = null
        /**
         * Only hello() assigns this. Until then every proto check reads level 0 and is false, so
         * gated calls either fail their check or send nothing.
         */
        private set

    /** `true` when the printer speaks protocol 2 — read after the `HELLO`. */
    val proto2: Boolean get() = (hello?.proto ?: 0) >= 2

    /** `true` when the printer speaks protocol 3 — it takes a queue offer and a setting. */
    val proto3: Boolean get() = (hello?.proto ?: 0) >= 3

    /** `true` when the printer speaks protocol 4 — it has the remote-printing administration. */
    val proto4: Boolean get() = (hello?.proto ?: 0) >= 4

    /** `true` when the printer speaks protocol 5 — a job request may carry flags. */
    val proto5: Boolean get() = (hello?.proto ?: 0) >= 5

    /** The last duplex event the printer sent, or `null` if none has arrived. */
    @Volatile
    var dup: NplDupEvent? = null
        /**
         * Written by absorb, resume and trayOk. waitDup hands the current value to its until
         * predicate on every turn.
         */
        private set

    /** Called with every duplex event as it is read. */
    @Volatile
    var onDup: ((NplDupEvent) -> Unit)? = null

    /**
     * A hook run at each wait step and before each data chunk; the bytes it
     * returns, if any, are sent as they are.
     */
    @Volatile
    var side: (() -> ByteArray?)? = null

    /** The pause the printer last asked for, or `0` if it has not asked. */
    val againFrom: Int get() = again

    /**
     * Called from absorb with each parsed JOB_EVENT frame, on the thread running the call that read
     * it. When it is null, job events are parsed and dropped.
     */
    @Volatile
    var onEvent: ((NplJobEvent) -> Unit)? = null

    /**
     * This is one deadline for the whole wait in expect, not a per-frame limit. firmwareBegin uses
     * a fixed 30000 ms instead, and firmwareResult takes its own value.
     */
    var replyTimeoutMs: Long = 10000L

    /**
     * The wait loops ping on the first turn after more than this has passed. A ping can therefore
     * lag by up to one receive step: 1000 ms, or 250 ms in waitDup.
     */
    var pingEveryMs: Long = 10000L

    /**
     * Set by absorb from a JOB_DONE frame and not cleared anywhere in this class. Once set,
     * pageBegin returns Done and waitDup and waitDone return on their first check.
     */
    @Volatile
    private var doneFrame: NplJobDone? = null

    /**
     * The last pause the printer asked for, or `0`. Written under [againLock].
     */
    @Volatile
    private var again: Int = 0

    /**
     * Makes the read-then-zero in takeAgain atomic with respect to absorb, so a pause arriving
     * between the read and the reset is not lost.
     */
    private val againLock = Any()

    /**
     * The printer's reason for turning away a job, kept from the moment the frame
     * is read until [takeLateRefusal] takes it.
     */
    @Volatile
    private var refusal: NplGrant.No? = null

    /**
     * Note every frame that has already arrived, without waiting for one.
     */
    fun pump() {
        // tryReceive yields null once nothing is queued, which ends the loop. Any reply frame read
        // here goes through absorb, which ignores types it does not know, so that reply is
        // dropped.
        while (true) {
            absorb(connection.tryReceive() ?: break)
        }
    }

    /**
     * Open the session and keep what the printer says about itself.
     *
     * # Errors
     * [NplClosedException] when the printer does not answer in time.
     */
    suspend fun hello(clientName: String): NplHello {
        // HELLO with a u16 VERSION and the client name. Only a HELLO_OK frame within
        // replyTimeoutMs counts as the answer.
        connection.send(NplWriter(NplSpec.HELLO).u16(NplSpec.VERSION).str(clientName).toByteArray())
        val reply = expect(replyTimeoutMs, NplSpec.HELLO_OK)
            ?: throw NplClosedException("NPL: the printer did not answer HELLO")
        // Fields are read in wire order: a u16 protocol level, three strings, then a 32-byte ASCII
        // field. Reading them in any other order would misparse everything after.
        val r = reply.reader()
        val hello = NplHello(
            r.u16(),
            r.str(),
            r.str(),
            r.str(),
            String(r.bytes(32), Charsets.US_ASCII),
        )
        // Stored before returning. This switches on the proto flags and gives auth and
        // firmwareBegin the nonce and serial they need.
        this.hello = hello
        return hello
    }

    /**
     * Answer the session's nonce with a proof bound to the printer's serial.
     *
     * # Errors
     * [IllegalStateException] before a `HELLO`; [NplClosedException] when the
     * printer does not answer.
     */
    suspend fun auth() {
        // Throws IllegalStateException when no HELLO reply has been kept, because the proof is
        // computed from its nonce and serial.
        val h = hello ?: error("HELLO first")
        connection.send(
            NplWriter(NplSpec.AUTH)
                .bytes(NplAuth.proof("NP2900W-PRINT/2|", h.nonce, h.serial))
                .toByteArray()
        )
        // Only the arrival of an AUTH_OK frame is checked; its payload is never read.
        if (expect(replyTimeoutMs, NplSpec.AUTH_OK) == null) {
            throw NplClosedException("NPL: the printer did not answer AUTH")
        }
    }

    /** Ask the printer for its status text. */
    suspend fun status(): String {
        connection.send(NplWriter(NplSpec.STATUS).toByteArray())
        val reply = expect(replyTimeoutMs, NplSpec.STATUS_R)
            ?: throw NplClosedException("NPL: the printer did not answer STATUS")
        // Everything left in the STATUS_R payload is returned as the status text.
        return reply.reader().rest()
    }

    /**
     * Say PING. There is no reply to wait for — use this to keep a busy session
     * from looking idle.
     */
    fun ping() {
        // Sent without waiting and without touching any state. The wait loops call it on their own
        // schedule.
        connection.send(NplWriter(NplSpec.PING).toByteArray())
    }

    /**
     * Offer the queue to a protocol-3 printer. Returns `false`, sending nothing,
     * on an older printer or when [source] is zero.
     */
    fun sendQueue(source: Long, head: Long, who: String, items: List<NplQueueItem>): Boolean {
        // The gate runs before the frame is built, so an older printer or a zero source costs
        // nothing on the wire.
        if (!proto3 || source == 0L) return false
        connection.send(queueFrame(source, head, who, items))
        return true
    }

    /** Change the printer's name — SET what=1. */
    suspend fun setName(name: String): NplSetResult =
        setting(NplWriter(NplSpec.SET).u8(NplSpec.SET_KEY_NAME).str(name))

    /** Set the calibration offsets — SET what=2, each clamped to a signed 16-bit value. */
    suspend fun setCal(x: Int, y: Int): NplSetResult =
        setting(
            NplWriter(NplSpec.SET).u8(NplSpec.SET_KEY_CAL)
                .u16(x.coerceIn(-32768, 32767) and 0xffff)
                .u16(y.coerceIn(-32768, 32767) and 0xffff)
        )

    /** Clear the calibration — SET what=3. */
    suspend fun clearCal(): NplSetResult =
        setting(NplWriter(NplSpec.SET).u8(NplSpec.SET_KEY_CAL_CLEAR))

    /**
     * Shared by setName, setCal and clearCal, whose writers already hold the selector byte. The
     * check throws before anything is sent. The SET_DONE reply is read as two u8 values and a
     * string.
     */
    private suspend fun setting(w: NplWriter): NplSetResult {
        check(proto3) { "SET needs a protocol-3 printer" }
        connection.send(w.toByteArray())
        val reply = expect(replyTimeoutMs, NplSpec.SET_DONE)
            ?: throw NplClosedException("NPL: the printer did not answer SET")
        val r = reply.reader()
        return NplSetResult(r.u8(), r.u8(), r.str())
    }

    /**
     * Ask for the remote-printing report. A refusal comes back as the [RmDone]
     * half of the pair.
     */
    suspend fun rmGet(probe: Boolean = false): Pair<RmInfo?, RmDone?> {
        val req = NplWriter(NplSpec.RM_GET)
        // With probe, a single byte 1 follows the type; without it the request payload is empty.
        if (probe) req.u8(1)
        // rm also accepts the refusal type RM_DONE, so the reply is either RM_INFO or RM_DONE, and the next
        // line splits the two.
        val reply = rm(req, NplSpec.RM_INFO)
        if (reply.type == NplSpec.RM_DONE) return null to rmDone(reply)
        return parseRmInfo(reply.payload) to null
    }

    /** Change a remote-printing setting. */
    suspend fun rmSet(op: Int): RmDone {
        // With no extra wanted types, rm waits only for RM_DONE, so the reply is always parsed as a
        // plain RmDone. rmInviteCancel and rmDevice work the same way.
        val reply = rm(NplWriter(NplSpec.RM_SET).u8(op))
        return rmDone(reply)
    }

    /**
     * Open an invite for [dur]. A refusal comes back as the [RmDone] half of the pair.
     */
    suspend fun rmInvite(dur: Int): Pair<RmInviteOk?, RmDone?> {
        val reply = rm(NplWriter(NplSpec.RM_INVITE).u8(dur), NplSpec.RM_INVITE_OK)
        if (reply.type == NplSpec.RM_DONE) return null to rmDone(reply)
        // An RM_INVITE_OK reply holds a string, 32 bytes, 16 bytes and a u16, read in that order.
        val r = reply.reader()
        return RmInviteOk(r.str(), r.bytes(32), r.bytes(16), r.u16()) to null
    }

    /** Withdraw the invite, if one is waiting. */
    suspend fun rmInviteCancel(): RmDone = rmDone(rm(NplWriter(NplSpec.RM_INVITE).u8(NplSpec.DUR_CANCEL)))

    /** Change one trusted device; [fp] is its 8-byte fingerprint. */
    suspend fun rmDevice(op: Int, fp: ByteArray, dur: Int): RmDone {
        // Throws IllegalArgumentException before sending when the fingerprint is not exactly 8
        // bytes long.
        require(fp.size == 8) { "a device fingerprint is 8 bytes" }
        return rmDone(rm(NplWriter(NplSpec.RM_DEVICE).u8(op).bytes(fp).u8(dur)))
    }

    /**
     * One send-and-read for the remote-printing requests: the protocol-4 gate,
     * then a reply of one of [want] or the refusing one.
     */
    private suspend fun rm(req: NplWriter, vararg want: Int): NplFrame {
        check(proto4) { "remote printing needs a protocol-4 printer" }
        connection.send(req.toByteArray())
        // RM_DONE is always added to the wanted types. A refusal therefore ends the wait rather than
        // falling into absorb, which ignores it, and running out the timeout.
        return expect(replyTimeoutMs, *want, NplSpec.RM_DONE)
            ?: throw NplClosedException("NPL: the printer did not answer")
    }

    /**
     * Reads two u8 values and a string. It serves both RM_DONE refusals and the normal results of
     * rmSet, rmInviteCancel and rmDevice.
     */
    private fun rmDone(f: NplFrame): RmDone {
        val r = f.reader()
        return RmDone(r.u8(), r.u8(), r.str())
    }

    /**
     * Ask for a job and read the printer's grant: go ahead, wait, or no.
     *
     * [flags] is only sent to a protocol-5 printer; a non-zero value on an older
     * one is refused here.
     *
     * # Errors
     * [NplClosedException] when the printer does not answer.
     */
    suspend fun requestJob(ticket: Long, pages: Int, name: String, user: String, flags: Int = 0): NplGrant {
        // Throws IllegalStateException before sending when non-zero flags meet a pre-protocol-5
        // printer.
        check(flags == 0 || proto5) { "2-sided printing needs a protocol-5 printer" }
        // The page count is clamped to the u16 range: 70000 is sent as 65535, and -3 as 0.
        val req = NplWriter(NplSpec.JOB_REQ)
            .u32(ticket)
            .u16(pages.coerceIn(0, 65535))
            .str(name)
            .str(user)
        // The flags byte is written only on protocol 5, so older printers get the shorter frame.
        if (proto5) req.u8(flags)
        connection.send(req.toByteArray())
        // Waiting for JOB_NO here keeps the refusal out of absorb, so the refusal field is left
        // untouched by this call.
        val reply = expect(replyTimeoutMs, NplSpec.JOB_OK, NplSpec.JOB_WAIT, NplSpec.JOB_NO)
            ?: throw NplClosedException("NPL: the printer did not answer JOB_REQ")
        val r = reply.reader()
        return when (reply.type) {
            NplSpec.JOB_OK -> NplGrant.Ok(r.u32())
            NplSpec.JOB_WAIT -> NplGrant.Wait(r.u32(), r.u16(), r.u16())
            else -> NplGrant.No(r.u16(), r.str())
        }
    }

    /**
     * Announce one page and wait for the printer's verdict.
     *
     * @return [PageGrant.Go] on `PAGE_GO`, [PageGrant.Refused] once a refusal was
     * read, [PageGrant.Done] once the job's end was read, [PageGrant.Again] when
     * the printer asked for a pause, or [PageGrant.Silent] when nothing came back
     * for [silenceMs].
     */
    suspend fun pageBegin(p: NplPage, pageNo: Int, silenceMs: Long): PageGrant {
        // Throws IllegalStateException when a page with an encoding other than ENC_ZLIB is offered before
        // protocol 2.
        check(p.enc == NplSpec.ENC_ZLIB || proto2) { "a V32 page on a protocol-1 session" }
        // The u16 600 and the u8 1 are fixed. Only width, rows, encoding and coded length vary per
        // page.
        val w = NplWriter(NplSpec.PAGE_BEGIN)
            .u16(p.widthPx)
            .u16(p.rows)
            .u16(600)
            .u8(1)
            .u8(p.enc)
            .u32(p.codedLength.toLong())
        // The page number is sent only on protocol 2, the same level whose PAGE_GO echoes it back.
        if (proto2) w.u16(pageNo)
        connection.send(w.toByteArray())
        var lastActivity = nowMs()
        var lastPing = nowMs()
        while (true) {
            // These run before every receive, in order: a refusal beats the job's end, which beats
            // a pause. Each may have been recorded by absorb during an earlier call.
            refusal?.let { return PageGrant.Refused }
            doneFrame?.let { return PageGrant.Done }
            if (again != 0) return PageGrant.Again
            sendSide()
            if (nowMs() - lastPing > pingEveryMs) { ping(); lastPing = nowMs() }
            // Waits at most 1000 ms per turn, so silence is noticed up to a second late.
            val frame = connection.receive(1000)
            if (frame == null) {
                // Example: with silenceMs 5000, Silent is returned on the first empty receive more
                // than 5000 ms after the last frame of any type.
                if (nowMs() - lastActivity > silenceMs) return PageGrant.Silent
            } else {
                lastActivity = nowMs()
                if (frame.type == NplSpec.PAGE_GO) {
                    // On protocol 2 the printer echoes the page number it is answering.
                    val echoed = if (proto2) frame.reader().u16() else pageNo
                    // A PAGE_GO echoing another page number throws NplFormatException rather than
                    // being taken as the go-ahead for this page.
                    if (echoed != pageNo)
                        throw NplFormatException("NPL: PAGE_GO for page $echoed, expected $pageNo")
                    return PageGrant.Go
                }
                // Any other frame is recorded and refreshes lastActivity, so a stream of events
                // keeps the wait alive.
                absorb(frame)
            }
        }
    }

    /**
     * Send a prepared page's compressed body in chunks, then the page-end frame.
     *
     * Before each chunk it reads what has arrived and runs [side]. If the printer
     * has asked for a pause it stops there and returns how many bytes had gone;
     * otherwise it returns the whole size.
     */
    fun sendPageData(p: NplPage): Long {
        var off = 0
        while (off < p.zlib.size) {
            // Draining first means a pause frame that has just arrived is seen before the next
            // chunk goes out.
            pump()
            // On a pause, the bytes already sent are returned and no page-end frame is sent.
            // Example: a 150000-byte body paused before its third chunk returns 122880.
            if (again != 0) return off.toLong()
            if (side != null) sendSide()
            // The chunk size equals sendData's frame limit, so each call below sends exactly one
            // frame.
            val n = minOf(NplSpec.DATA_CHUNK, p.zlib.size - off)
            sendData(NplSpec.PAGE_DATA, p.zlib, off, n)
            off += n
        }
        // The PAGE_END frame is sent only after the whole body has gone.
        connection.send(NplWriter(NplSpec.PAGE_END).toByteArray())
        return p.zlib.size.toLong()
    }

    /** Sends one page's data on the IO dispatcher. */
    suspend fun sendPage(page: NplPage): Long =
        withContext(Dispatchers.IO) { sendPageData(page) }

    /** This job has no further page. */
    fun endJob() {
        connection.send(NplWriter(NplSpec.JOB_END).toByteArray())
    }

    /** End the current pass. */
    fun passEnd() {
        connection.send(NplWriter(NplSpec.PASS_END).toByteArray())
    }

    /** Tell the printer to go on with the held job. No reply is awaited. */
    fun flipGo(job: Long, token: Long) {
        // waitDup sends this at most once per call.
        connection.send(NplWriter(NplSpec.FLIP_GO).u32(job).u32(token).toByteArray())
    }

    /**
     * Re-attach a job. Returns its duplex event, or `null` when the printer
     * refuses.
     *
     * # Errors
     * [NplClosedException] when the printer does not answer at all.
     */
    suspend fun resume(job: Long, token: Long): NplDupEvent? {
        connection.send(NplWriter(NplSpec.RESUME).u32(job).u32(token).toByteArray())
        // A JOB_NO reply means refusal and yields null. It is consumed here, so it never reaches the
        // refusal field.
        val reply = expect(replyTimeoutMs, NplSpec.DUP_EVENT, NplSpec.JOB_NO)
            ?: throw NplClosedException("NPL: the printer did not answer RESUME")
        if (reply.type != NplSpec.DUP_EVENT) return null
        val event = parseDup(reply)
        // Stored like an absorbed event, but onDup is not called for it.
        dup = event
        return event
    }

    /**
     * Confirm the tray and return the gate of the printer's answer.
     *
     * # Errors
     * [NplClosedException] when the printer does not answer.
     */
    @Throws(NplClosedException::class)
    suspend fun trayOk(): Boolean {
        connection.send(NplWriter(NplSpec.TRAY_OK).toByteArray())
        // Only DUP_EVENT is awaited, so a refusal arriving meanwhile goes through absorb and can later
        // be taken by takeLateRefusal.
        val reply = expect(replyTimeoutMs, NplSpec.DUP_EVENT)
            ?: throw NplClosedException("NPL: the printer did not answer TRAY_OK")
        val event = parseDup(reply)
        dup = event
        return event.gate
    }

    /**
     * Wait until [until] accepts the last duplex event, the job ends or a pause
     * is asked for; sends the go-ahead once, when the job is held and [go] agrees.
     *
     * @param silenceMs how long total silence is allowed before giving up.
     * @return the last event seen, or `null` after [silenceMs] of silence.
     */
    suspend fun waitDup(
        until: (NplDupEvent?) -> Boolean,
        go: (Long, Long) -> Boolean,
        silenceMs: Long,
    ): NplDupEvent? {
        var lastActivity = nowMs()
        var lastPing = nowMs()
        var flipped = false
        while (true) {
            // These run before the go-ahead, so when until already accepts the event, or the job
            // ended, or a pause is pending, nothing is sent.
            if (until(dup) || doneFrame != null || again != 0) return dup
            val d = dup
            // flipped limits the go-ahead to one per call, even when several DUP_FLIP events arrive
            // in a row.
            if (!flipped && d != null && d.state == NplSpec.DUP_FLIP && go(d.jobId, d.token)) {
                flipGo(d.jobId, d.token)
                flipped = true
            }
            sendSide()
            if (nowMs() - lastPing > pingEveryMs) { ping(); lastPing = nowMs() }
            // A shorter 250 ms step than the other waits, so until and the go-ahead are checked
            // more often.
            val frame = connection.receive(250)
            if (frame == null) {
                // Silence returns null, not the last dup, unlike the early return above.
                if (nowMs() - lastActivity > silenceMs) return null
            } else {
                lastActivity = nowMs()
                absorb(frame)
            }
        }
    }

    /**
     * The printer's reason for turning away a job, if it sent one, read from
     * what has already arrived. It is taken once.
     */
    fun takeLateRefusal(): NplGrant.No? {
        pump()
        // Reading and clearing in one expression makes the refusal be handed out once; absorb can
        // then record a new one.
        return refusal.also { refusal = null }
    }

    /** The job's end, once it has been read. */
    val done: NplJobDone? get() = doneFrame

    /**
     * Wait for the job's end, pinging on the way.
     *
     * @param silenceMs how long a stretch of total silence means the printer has
     * given up; activity extends it.
     * @return the final status, or `null` if the printer went quiet first.
     */
    suspend fun waitDone(silenceMs: Long): NplJobDone? {
        var lastActivity = nowMs()
        var lastPing = nowMs()
        while (true) {
            // When a pause ends the wait before the job's end, doneFrame is still null, so null is
            // returned just as on silence.
            if (doneFrame != null || again != 0) return doneFrame
            sendSide()
            if (nowMs() - lastPing > pingEveryMs) { ping(); lastPing = nowMs() }
            val frame = connection.receive(1000)
            if (frame == null) {
                if (nowMs() - lastActivity > silenceMs) return null
            } else { lastActivity = nowMs(); absorb(frame) }
        }
    }

    /**
     * Ask for a job to be dropped. Returns true when the printer dropped it,
     * false when it said no or did not answer.
     */
    suspend fun cancel(id: Long): Boolean {
        connection.send(NplWriter(NplSpec.CANCEL).u32(id).toByteArray())
        // A timeout yields false rather than an exception.
        val reply = expect(replyTimeoutMs, NplSpec.CANCEL_OK) ?: return false
        val r = reply.reader()
        // The leading u32 is skipped to reach the flag byte; it is not compared with id.
        r.u32()
        return r.u8() != 0
    }

    /**
     * Open a firmware upload of [size] bytes, with a proof bound to the
     * printer's serial.
     *
     * @return `null` when the printer accepted and expects the data, or its
     * result when it answered at once.
     */
    @Throws(NplClosedException::class)
    suspend fun firmwareBegin(size: Int): NplFwResult? {
        // Throws IllegalStateException without a HELLO, since the proof needs its nonce and
        // serial.
        val h = hello ?: error("HELLO first")
        connection.send(
            NplWriter(NplSpec.FW_BEGIN)
                .u32(size.toLong())
                .bytes(NplAuth.proof("NP2900W-FW/2|", h.nonce, h.serial))
                .toByteArray()
        )
        // A fixed 30000 ms wait, independent of replyTimeoutMs.
        val reply = expect(30000L, NplSpec.FW_READY, NplSpec.FW_RESULT)
            ?: throw NplClosedException("NPL: the printer did not answer the firmware upload")
        // FW_RESULT is an immediate result, which may be a rejection; FW_READY means accepted, and null tells
        // the caller to send the data.
        if (reply.type == NplSpec.FW_RESULT) return parseFw(reply)
        return null
    }

    /** Send a slice of the firmware image. The printer acknowledges nothing here. */
    fun firmwareData(file: ByteArray, off: Int, n: Int) = sendData(NplSpec.FW_DATA, file, off, n)

    /**
     * A firmware result that has already arrived, or `null` if none has.
     */
    fun takeEarlyFwResult(): NplFwResult? {
        while (true) {
            val f = connection.tryReceive() ?: return null
            // Stops at the first FW_RESULT frame. Frames before it are recorded through absorb, and
            // frames after it stay queued.
            if (f.type == NplSpec.FW_RESULT) return parseFw(f)
            absorb(f)
        }
    }

    /** Wait up to [timeoutMs] for the firmware result. */
    suspend fun firmwareResult(timeoutMs: Long): NplFwResult? {
        // Frames other than FW_RESULT received while waiting go through absorb.
        val reply = expect(timeoutMs, NplSpec.FW_RESULT) ?: return null
        return parseFw(reply)
    }

    override fun close() {
        connection.close()
    }

    // Receive the next frame that is any of [want]. Frames the wait does not
    // want are passed to absorb. Returns null on timeout.
    private suspend fun expect(timeoutMs: Long, vararg want: Int): NplFrame? {
        // One deadline for the whole wait. Example: with 10000 ms, if 4000 ms go to unwanted
        // frames, the next receive gets only 6000 ms.
        val deadline = nowMs() + timeoutMs
        while (true) {
            val left = deadline - nowMs()
            if (left <= 0) return null
            val frame = connection.receive(left) ?: return null
            // The first wanted frame is returned as is; later frames stay queued for the next
            // read.
            if (frame.type in want) return frame
            absorb(frame)
        }
    }

    // What to note of a frame that is not the one being waited for: a pause
    // request, a job event, the job's end, a duplex event or the first refusal.
    private fun absorb(f: NplFrame) {
        when (f.type) {
            NplSpec.PAGE_AGAIN -> {
                val v = f.reader().u16()
                // The value is stored as received, overwriting an unconsumed earlier pause.
                synchronized(againLock) { again = v }
            }
            NplSpec.JOB_EVENT -> onEvent?.invoke(parseEvent(f))
            // A later job-end frame replaces an earlier one.
            NplSpec.JOB_DONE -> doneFrame = parseDone(f)
            NplSpec.DUP_EVENT -> parseDup(f).also { dup = it; onDup?.invoke(it) }
            // Only the first refusal is kept. Later ones are dropped until takeLateRefusal clears
            // the field.
            NplSpec.JOB_NO -> if (refusal == null) f.reader().let { refusal = NplGrant.No(it.u16(), it.str()) }
        }
    }

    /**
     * Take the pause the printer asked for, if it asked, and clear it.
     */
    fun takeAgain(): Int {
        synchronized(againLock) {
            val v = again
            again = 0
            return v
        }
    }

    // Run the side hook and send what it returns.
    private fun sendSide() {
        // Nothing is sent when no hook is set or when it returns null. The bytes go out unframed,
        // exactly as returned.
        val hook = side ?: return
        val bytes = hook() ?: return
        connection.send(bytes)
    }

    // Send a slice as frames of the given type, at most DATA_CHUNK payload bytes each.
    // Each frame is composed in one reused buffer and sent as a single write.
    private fun sendData(type: Int, data: ByteArray, off0: Int, len: Int) {
        var off = off0
        val end = off0 + len
        // One buffer of a HEADER plus DATA_CHUNK payload bytes is reused for every frame. The
        // header is rewritten each turn, and only the first HEADER + n bytes are sent.
        val frame = ByteArray(NplSpec.HEADER + NplSpec.DATA_CHUNK)
        while (off < end) {
            // Example: len 130000 goes out as frames of 61440, 61440 and 7120 bytes.
            val n = minOf(NplSpec.DATA_CHUNK, end - off)
            NplWriter.header(frame, type, n)
            System.arraycopy(data, off, frame, NplSpec.HEADER, n)
            connection.send(frame, 0, NplSpec.HEADER + n)
            off += n
        }
    }

    companion object {
        /**
         * The queue-offer frame, at most QUEUE_ITEMS items. Split off from [sendQueue] so it
         * can be built without a socket to send it over.
         */
        fun queueFrame(source: Long, head: Long, who: String, items: List<NplQueueItem>): ByteArray {
            // Items beyond QUEUE_ITEMS are silently left out, and the count byte matches the items written.
            val n = minOf(items.size, NplSpec.QUEUE_ITEMS)
            val w = NplWriter(NplSpec.QUEUE)
                .u32(source).u32(head).str(who).u8(n)
            for (i in 0 until n) {
                // Per item: the tag, pages clamped to the u16 range, and 2 when usb is set,
                // otherwise 1.
                w.u32(items[i].tag).u16(items[i].pages.coerceIn(0, 65535)).u8(if (items[i].usb) 2 else 1)
            }
            return w.toByteArray()
        }

        /** Reads a job event frame. */
        fun parseEvent(f: NplFrame): NplJobEvent {
            val r = f.reader()
            return NplJobEvent(r.u32(), r.u8(), r.u16(), r.u16(), r.u8(), r.str())
        }

        /** Reads a duplex event frame. */
        fun parseDup(f: NplFrame): NplDupEvent {
            val r = f.reader()
            val jobId = r.u32(); val state = r.u8(); val token = r.u32()
            val fronts = r.u16(); val secondsLeft = r.u16(); val gate = r.u8() != 0
            val skipped = r.u16(); val skipPages = mutableListOf<Int>()
            // A u8 count is followed by that many u16 ids, so the list holds at most 255 entries.
            repeat(r.u8()) { skipPages.add(r.u16()) }
            return NplDupEvent(jobId, state, token, fronts, secondsLeft, gate, skipped, skipPages)
        }

        /** Reads a job-end frame. */
        fun parseDone(f: NplFrame): NplJobDone {
            val r = f.reader()
            // The third field is exactly two bytes, read as ASCII, before the trailing string.
            return NplJobDone(r.u32(), r.u8(), r.u16(), String(r.bytes(2), Charsets.US_ASCII), r.str())
        }

        /** Reads a firmware result frame. */
        private fun parseFw(f: NplFrame): NplFwResult {
            val r = f.reader()
            // A non-zero first byte becomes true, followed by three strings.
            return NplFwResult(r.u8() != 0, r.str(), r.str(), r.str())
        }

        /**
         * Read the remote-printing report. The health block is read only when its
         * flag byte is present and 1; each later list only when the one before it
         * was read and bytes remain.
         */
        fun parseRmInfo(p: ByteArray): RmInfo {
            // The fixed part up to lastJoins is read whatever the payload length.
            val r = NplReader(p)
            val on = r.u8() != 0
            val link = r.u8()
            val now = r.u32()
            val id = r.str()
            val ndev = r.u8()
            val devices = ArrayList<RmDevice>(ndev)
            repeat(ndev) { devices.add(RmDevice(r.bytes(8), r.str(), r.u8(), r.u32(), r.u32(), r.u32())) }
            val blocked = r.u8()
            val nlog = r.u8()
            val log = ArrayList<RmLogLine>(nlog)
            repeat(nlog) { log.add(RmLogLine(r.bytes(8), r.u32(), r.u16())) }
            val logDropped = r.u32()
            val njoins = r.u8()
            val lastJoins = ArrayList<RmJoin>(njoins)
            repeat(njoins) { lastJoins.add(RmJoin(r.u32(), r.bytes(8), r.u32(), r.bytes(4))) }

            var health: RmHealth? = null
            var seen: List<RmSeen>? = null
            var trusted: List<ByteArray>? = null
            // && makes the flag byte be read only when bytes remain. A flag other than 1 consumes
            // that byte and leaves health, seen and trusted null.
            if (r.remaining > 0 && r.u8() == 1) {
                health = RmHealth(
                    r.u16().optMs(), r.u16().optMs(), r.u16().optMs(),
                    r.u32(), r.u16(), r.u32(),
                    r.u8(), r.str(), r.str(),
                )
            }
            if (health != null && r.remaining > 0) {
                // seen is read only after health, because the tail has no markers of its own.
                seen = List(r.u8()) { RmSeen(r.bytes(8), r.u16()) }
            }
            if (seen != null && r.remaining > 0) {
                // Each trusted entry is an 8-byte fingerprint, with a u8 count.
                trusted = List(r.u8()) { r.bytes(8) }
            }

            return RmInfo(on, link, now, id, devices, blocked, log, logDropped, lastJoins, health, seen, trusted)
        }

        /** A millisecond value on the wire, `0xFFFF` for "not measured". */
        private fun Int.optMs(): Int? = if (this == 0xFFFF) null else this

        /**
         * Encode a page, given [writeLines] that writes its rows into the
         * [NplPageCoder], and compress the result.
         */
        fun encodePage(
            widthPx: Int,
            rows: Int,
            v32: Boolean = false,
            writeLines: (NplPageCoder) -> Unit,
        ): NplPage {
            // Encode the raster into an exposed buffer, then compress it straight
            // from that buffer without copying it out first.
            val raw = ExposedBuffer(256 * 1024)
            // Rows are packed one bit per pixel, rounded up to whole bytes: 384 px gives 48 bytes,
            // 385 gives 49.
            val coder = NplPageCoder(raw, (widthPx + 7) / 8, rows, v32)
            writeLines(coder)
            coder.finish()
            // The initial capacity guesses a quarter of the raw size, with a floor of 1024 bytes.
            val zlibbed = ByteArrayOutputStream(maxOf(1024, raw.size() / 4))
            val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
            try {
                // The deflater owns native memory, so it is ended even if a write fails.
                DeflaterOutputStream(zlibbed, deflater, 64 * 1024).use {
                    // Only the first size() bytes of the exposed array are written. The array
                    // itself can be longer.
                    it.write(raw.buffer(), 0, raw.size())
                }
            } finally {
                // use closes the stream first, finishing the compressed data; end then frees the
                // deflater whether or not that succeeded.
                deflater.end()
            }
            // The encoding byte is ENC_V32_ZLIB for v32 and ENC_ZLIB otherwise, matching the check in pageBegin. The
            // uncompressed size is kept alongside the compressed bytes.
            return NplPage(widthPx, rows, raw.size(), zlibbed.toByteArray(), if (v32) NplSpec.ENC_V32_ZLIB else NplSpec.ENC_ZLIB)
        }
    }

    /**
     * A [ByteArrayOutputStream] that lets the compressor read the raster back out
     * of it without first copying it into a new array.
     */
    private class ExposedBuffer(size: Int) : ByteArrayOutputStream(size) {
        /**
         * Returns the live internal array, not a copy. Bytes past size() are unused capacity.
         */
        fun buffer(): ByteArray = buf
    }
}
