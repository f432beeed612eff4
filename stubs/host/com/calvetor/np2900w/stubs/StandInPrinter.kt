/*
 * STAND-IN for the printer (a device this machine lacks), written from the app's own frames: the
 * NPL protocol as core/NplClient, NplConnection, NplReader/NplWriter and NplSpec speak it, and the
 * `GET /api/info` JSON that core/BoardInfo.parse reads. It is not the printer's firmware; it lets
 * the app's code run against something real on loopback.
 *
 * Start:  bash stubs/run printer 127.0.0.2 [outdir [proto]]   (several on 127.0.0.3, … at once)
 * It answers HTTP on port 80 and NPL on TCP 9120 of that address, decodes every page it receives
 * (zlib, then the line coding of NplPageCoder) into one PNG per page in outdir, and keeps its
 * state (name, calibration, firmware, queue, remote office) while it runs.
 * A firmware image is taken when it holds the text "NP2900W-FW:<version>" (ended by a line end or
 * NUL); after the upload it "restarts" and reports that version.
 */
package com.calvetor.np2900w.stubs

import com.calvetor.np2900w.core.MachineFault
import com.calvetor.np2900w.core.Noise
import com.calvetor.np2900w.core.NplAuth
import com.calvetor.np2900w.core.NplReader
import com.calvetor.np2900w.core.NplSpec as S
import com.calvetor.np2900w.core.NplWriter
import com.calvetor.np2900w.core.RemoteVerdict
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO
import kotlin.concurrent.schedule
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Serves the HTTP info page and NPL on one address, each accepted connection on its own daemon
 * thread, with one Session per NPL connection. Printer state is shared by all sessions and the
 * timer, and the sessions change it under lock. A frame is first checked against the protocol
 * level, and any frame other than HELLO, STATUS, PING, AUTH or a firmware frame also needs AUTH
 * before it is handled as printing. At most one job is active, and a request that cannot start
 * gets a ticket in the waiting list, which it keeps only by asking again within WAITER_MS. A
 * 2-sided job parked for its flip outlives its session, and RESUME attaches it to a new one.
 */
class StandInPrinter(val addr: String, val outDir: File, val proto: Int = S.VERSION) : Closeable {
    val serial = "CA1E" + InetAddress.getByName(addr).address.joinToString("") { "%02X".format(it) }
    var firmware = "2.3.0"
    var name = ""
    var cal: Pair<Int, Int>? = null
    var trayGate = false
    /** A fault that needs a hand at the printer, as MachineFault lists it: reported in the info, and
     *  a job asked for while it lasts waits in the queue until it is cleared. */
    @Volatile var fault = MachineFault.None
    /** The page number to ask for again once, as after a jam (0: none). */
    @Volatile var againAt = 0

    /** The remote-office identity: an X25519 key pair made from the serial, and the id derived from it. */
    val privateKey: ByteArray = Noise.hmac(serial.toByteArray(), "NP2900W-PRINTER-X25519".toByteArray())
    val publicKey: ByteArray = Noise.publicKey(privateKey)
    val printerId = base32(sha256(publicKey).copyOf(10))
    var rmOn = false
    var rmLink = S.RMW_NONE
    /** Whether an invite is open (the relay would take a device with its code). */
    val inviteOpen: Boolean get() = synchronized(lock) { invite != null }

    private val lock = Any()
    private val random = SecureRandom()
    private val timer = Timer(true)
    private val servers = ArrayList<ServerSocket>()
    private val sockets = HashSet<Socket>()
    private var boot = System.nanoTime()
    private var ota = 0
    private var otaPercent = 0
    private var pagesPrinted = 0L
    private var lastFailed = false
    private var nextJob = 1L
    private var active: Job? = null
    private var lastDup = 0L
    private val waiting = ArrayList<Waiter>()
    private val offers = HashMap<Long, Offer>()
    private val devices = ArrayList<Device>()
    private val blocked = ArrayList<ByteArray>()
    private var invite: Invite? = null
    private val joins = ArrayList<Join>()
    private val rmLog = ArrayList<LogLine>()
    private var rmEvents = 0L

    private class Job(val id: Long, val name: String, val user: String, val owner: String, val pages: Int,
                      val duplex: Boolean, val token: Long, val fp: ByteArray?, var session: Session?) {
        var sheets = 0; var dup = S.DUP_NONE; var fronts = 0; var againFrom = 0
    }
    private class Waiter(val ticket: Long, val name: String, val user: String, val pages: Int, var askedMs: Long)
    private class Offer(val who: String, val items: List<Triple<Long, Int, Int>>, val atMs: Long)
    private class Device(val fp: ByteArray, val name: String, val kind: Int, var until: Long, val added: Long, var last: Long)
    private class Invite(val code: ByteArray, val dur: Int, val expires: Long)
    private class Join(val seq: Long, val fp: ByteArray, val until: Long, val code4: ByteArray)
    private class LogLine(val fp: ByteArray, val at: Long, val pages: Int)
    private class PageIn(val no: Int, val width: Int, val rows: Int, val enc: Int, val coded: Long) {
        val data = ByteArrayOutputStream()
    }

    fun start(): StandInPrinter {
        outDir.mkdirs()
        val ip = InetAddress.getByName(addr)
        // Kept before binding, so close() frees a port bound by a start that then failed.
        val http = ServerSocket().also { servers += it }.apply { reuseAddress = true; bind(InetSocketAddress(ip, 80)) }
        val npl = ServerSocket().also { servers += it }.apply { reuseAddress = true; bind(InetSocketAddress(ip, S.TCP_PORT)) }
        thread(isDaemon = true, name = "printer-http-$addr") { accept(http) { s -> answerHttp(s) } }
        thread(isDaemon = true, name = "printer-npl-$addr") {
            accept(npl) { s ->
                synchronized(lock) { sockets += s }
                try { Session(s.getInputStream(), s.getOutputStream(), null).run() }
                finally { synchronized(lock) { sockets -= s } }
            }
        }
        return this
    }

    override fun close() {
        servers.forEach { runCatching { it.close() } }
        synchronized(lock) { sockets.toList() }.forEach { runCatching { it.close() } }
        timer.cancel()
    }

    private fun accept(server: ServerSocket, serve: (Socket) -> Unit) {
        while (true) {
            val s = try { server.accept() } catch (_: Exception) { return }
            thread(isDaemon = true) { s.use { runCatching { serve(it) } } }
        }
    }

    // ---- HTTP: GET /api/info ----

    private fun answerHttp(s: Socket) {
        val lines = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = lines.readLine() ?: return
        while (!lines.readLine().isNullOrEmpty()) { /* headers */ }
        val ok = request.startsWith("GET /api/info ")
        val body = (if (ok) info().toString() else "not found").toByteArray()
        s.getOutputStream().apply {
            write(("HTTP/1.1 ${if (ok) "200 OK" else "404 Not Found"}\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
            write(body); flush()
        }
    }

    /** The board's status as BoardInfo.parse reads it; STATUS answers with the same text. */
    fun info(): JsonObject = synchronized(lock) {
        val job = active
        val now = nowMs()
        buildJsonObject {
            put("sn", serial); put("proto", proto); put("ip", addr)
            put("host", "np2900w-${serial.takeLast(4).lowercase()}.local")
            put("fw", firmware); put("pg", pagesPrinted); put("ready", if (ota in 1..3 || trayGate || fault != MachineFault.None) 0 else 1)
            put("mf", fault.code); put("up", (System.nanoTime() - boot) / 1_000_000_000L)
            put("jst", when { job == null -> 0; job.dup == S.DUP_FLIP -> 6; job.sheets == 0 -> 1; else -> 2 })
            if (job != null) {
                put("jid", job.id); put("jvia", if (job.fp != null) "remote" else "wifi")
                put("jpg", job.sheets); put("jpgs", job.pages)
                put("jown", job.owner); put("jname", job.name); put("juser", job.user)
            }
            waiting.removeAll { now - it.askedMs > WAITER_MS }
            offers.values.removeAll { now - it.atMs > OFFER_MS }
            val queue = waiting.map { w -> buildJsonObject { put("u", w.user); put("n", w.name); put("p", w.pages); put("id", w.ticket) } } +
                offers.values.flatMap { o ->
                    o.items.map { (tag, pages, via) -> buildJsonObject { put("u", o.who); put("p", pages); put("t", tag); put("usb", if (via == 2) 1 else 0) } }
                }
            putJsonArray("jq") { queue.forEach { add(it) } }
            put("jqn", queue.size)
            put("name", name)
            cal?.let { (x, y) -> putJsonArray("cal") { add(x); add(y) } }
            put("jerr", if (lastFailed) 1 else 0)
            put("tray", if (trayGate) 1 else 0)
            put("ota", ota); put("otap", otaPercent)
            if (proto >= 4) { put("rm", if (rmOn) 1 else 0); put("rml", rmLink); put("rme", rmEvents); put("rid", printerId) }
        }
    }

    // ---- NPL ----

    /** One NPL session; the relay may hand one in with the fingerprint of the device behind it. */
    fun serve(input: InputStream, output: OutputStream, fp: ByteArray?) = Session(input, output, fp).run()

    inner class Session(private val input: InputStream, private val out: OutputStream, private val fp: ByteArray?) {
        private val nonce = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        private var client = ""
        private var authed = false
        private var job: Job? = null
        private var page: PageIn? = null
        private var fw: ByteArrayOutputStream? = null
        private var fwSize = 0

        internal fun send(w: NplWriter) = synchronized(out) { out.write(w.toByteArray()); out.flush() }
        internal fun detach() { job = null }

        fun run() {
            try {
                val din = DataInputStream(input)
                val h = ByteArray(S.HEADER)
                while (true) {
                    din.readFully(h)
                    val type = h[2].toInt() and 0xff
                    val len = NplReader(h.copyOfRange(4, 8)).u32()
                    val good = h[0] == 'N'.code.toByte() && h[1] == 'W'.code.toByte() && len <= S.maxLength(type)
                    val p = if (good) ByteArray(len.toInt()).also { din.readFully(it) } else null
                    if (!(if (p == null) refuse(S.E_PROTO, "bad frame") else frame(type, NplReader(p), p))) return
                }
            } catch (_: Exception) {
                // the app closed the session, or sent a frame too short for its type
            } finally {
                synchronized(lock) {
                    val j = job
                    // A job parked for its flip waits for RESUME; any other ends with its session.
                    if (j != null && j.session === this && j.dup != S.DUP_FLIP) finish(j, S.OUT_FAILED, "the connection was lost")
                    if (j != null && j.session === this) j.session = null
                }
                runCatching { input.close() }; runCatching { out.close() }
            }
        }

        private fun refuse(code: Int, why: String): Boolean {
            runCatching { send(NplWriter(S.ERR).u16(code).str(why)) }
            return false
        }

        /** Handles one frame; false ends the session. */
        private fun frame(type: Int, r: NplReader, p: ByteArray): Boolean {
            val needs = when (type) {
                S.QUEUE, S.SET -> 3
                S.RM_GET, S.RM_SET, S.RM_INVITE, S.RM_DEVICE -> 4
                S.PASS_END, S.FLIP_GO, S.RESUME, S.TRAY_OK -> 5
                else -> 1
            }
            if (proto < needs || S.maxLength(type) == 0) return refuse(S.E_PROTO, "unknown frame $type")
            when (type) {
                S.HELLO -> {
                    r.u16(); client = r.str()
                    if (ota == 3) return refuse(S.E_UPDATING, "the printer is restarting")
                    send(NplWriter(S.HELLO_OK).u16(proto).str(firmware).str(serial).str(MODEL).bytes(nonce.toByteArray()))
                }
                S.STATUS -> send(NplWriter(S.STATUS_R).bytes(info().toString().toByteArray()))
                S.PING -> send(NplWriter(S.PONG))
                S.AUTH -> {
                    if (!p.contentEquals(NplAuth.proof("NP2900W-PRINT/2|", nonce, serial)))
                        return refuse(S.E_AUTH, "the proof does not match this printer")
                    authed = true
                    send(NplWriter(S.AUTH_OK))
                }
                S.FW_BEGIN -> synchronized(lock) { firmwareBegin(r.u32().toInt(), r.bytes(r.remaining)) }
                S.FW_DATA -> synchronized(lock) { firmwareData(p) }
                else -> {
                    if (!authed) return refuse(S.E_AUTH, "AUTH first")
                    synchronized(lock) { printing(type, r, p) }
                }
            }
            return true
        }

        private fun printing(type: Int, r: NplReader, p: ByteArray) {
            when (type) {
                S.JOB_REQ -> request(r.u32(), r.u16(), r.str(), r.str(), if (r.remaining > 0) r.u8() else 0)
                S.PAGE_BEGIN -> {
                    val j = job ?: return
                    val w = r.u16(); val rows = r.u16(); r.u16(); r.u8(); val enc = r.u8(); val coded = r.u32()
                    val no = if (r.remaining >= 2) r.u16() else j.sheets + 1
                    // After PAGE_AGAIN, the pages before the one asked for are not taken.
                    if (j.againFrom != 0 && no != j.againFrom) { page = null; return }
                    j.againFrom = 0
                    page = PageIn(no, w, rows, enc, coded)
                    // The page number is echoed from protocol 2 on, the level that sends it.
                    send(NplWriter(S.PAGE_GO).apply { if (proto >= 2) u16(no) })
                }
                S.PAGE_DATA -> page?.data?.write(p)
                S.PAGE_END -> pageEnd()
                S.JOB_END -> job?.takeIf { it.againFrom == 0 }?.let { finish(it, S.OUT_PRINTED, "") }
                S.PASS_END -> {
                    val j = job ?: return
                    if (!j.duplex || j.dup != S.DUP_FRONTS || j.againFrom != 0) return
                    j.fronts = j.sheets
                    dupEvent(j, S.DUP_FRONTS_IN, this)
                    // The fronts are out: the printer waits for the stack to be turned over.
                    j.dup = S.DUP_FLIP
                    dupEvent(j, S.DUP_FLIP, this)
                    timer.schedule(FLIP_S * 1000L) {
                        synchronized(lock) { if (active === j && j.dup == S.DUP_FLIP) finish(j, S.OUT_FAILED, "the sheets were not turned over in time") }
                    }
                }
                S.FLIP_GO -> {
                    val j = active ?: return
                    if (j.id == r.u32() && j.token == r.u32() && j.dup == S.DUP_FLIP) {
                        j.dup = S.DUP_BACKS
                        j.session?.let { dupEvent(j, S.DUP_BACKS, it) }
                    }
                }
                S.RESUME -> {
                    val j = active
                    if (j != null && j.id == r.u32() && j.token == r.u32() && j.dup >= S.DUP_FLIP) {
                        j.session?.detach()
                        j.session = this; job = j
                        dupEvent(j, j.dup, this)
                    } else send(NplWriter(S.JOB_NO).u16(S.E_IDLE).str("the printer has no such 2-sided job"))
                }
                S.TRAY_OK -> {
                    trayGate = false
                    send(dupWriter(lastDup, S.DUP_NONE, 0, 0, 0))
                }
                S.CANCEL -> {
                    val id = r.u32()
                    val j = active
                    val done = when {
                        j != null && j.id == id -> { finish(j, S.OUT_CANCELED, "canceled"); true }
                        else -> waiting.removeAll { it.ticket == id }
                    }
                    send(NplWriter(S.CANCEL_OK).u32(id).u8(if (done) 1 else 0))
                }
                S.QUEUE -> {
                    val source = r.u32(); r.u32(); val who = r.str()
                    val items = List(r.u8()) { Triple(r.u32(), r.u16(), r.u8()) }
                    if (items.isEmpty()) offers.remove(source) else offers[source] = Offer(who, items, nowMs())
                }
                S.SET -> {
                    val key = r.u8()
                    val (code, msg) = set(key, r)
                    send(NplWriter(S.SET_DONE).u8(key).u8(code).str(msg))
                }
                S.RM_GET -> send(rmInfo())
                S.RM_SET -> send(rmDone(S.RM_SET, rmSet(r.u8())))
                S.RM_INVITE -> {
                    val dur = r.u8()
                    val code = rmInvite(dur)
                    val inv = invite
                    if (code == S.RMC_OK && dur != S.DUR_CANCEL && inv != null)
                        send(NplWriter(S.RM_INVITE_OK).str(printerId).bytes(publicKey).bytes(inv.code).u16(INVITE_S))
                    else send(rmDone(S.RM_INVITE, code))
                }
                S.RM_DEVICE -> send(rmDone(S.RM_DEVICE, rmDevice(r.u8(), r.bytes(8), r.u8())))
                else -> {}
            }
        }

        private fun request(ticket: Long, pages: Int, name: String, user: String, flags: Int) {
            val now = nowMs()
            waiting.removeAll { now - it.askedMs > WAITER_MS }
            val why = when {
                ota in 1..3 -> S.E_UPDATING to "the printer is updating its firmware"
                trayGate -> S.E_TRAY to "take the printed sheets out of the bottom tray, then press Tray OK"
                active?.dup == S.DUP_FLIP -> S.E_BUSY to "the printer waits for a 2-sided job to be turned over"
                fp != null && admitted(fp) != RemoteVerdict.Ok -> S.E_REMOTE to "this device may no longer print here"
                else -> null
            }
            if (why != null) return send(NplWriter(S.JOB_NO).u16(why.first).str(why.second))
            val mine = waiting.firstOrNull { ticket != 0L && it.ticket == ticket }
            if (active == null && fault == MachineFault.None && (waiting.isEmpty() || waiting[0] === mine)) {
                waiting.remove(mine)
                val duplex = flags and S.JOB_DUPLEX != 0
                val j = Job(nextJob++, name, user, client, pages, duplex, random.nextInt().toLong() and 0xffffffffL, fp, this)
                active = j; job = j; page = null
                send(NplWriter(S.JOB_OK).u32(j.id))
                send(NplWriter(S.JOB_EVENT).u32(j.id).u8(1).u16(0).u16(pages).u8(0).str(""))
                if (duplex) { j.dup = S.DUP_FRONTS; lastDup = j.id; dupEvent(j, S.DUP_FRONTS, this) }
                if (fp != null) devices.find { it.fp.contentEquals(fp) }?.last = unixNow()
            } else {
                val w = mine ?: Waiter(nextJob++, name, user, pages, now).also { waiting += it }
                w.askedMs = now
                send(NplWriter(S.JOB_WAIT).u32(w.ticket).u16(waiting.indexOf(w) + 1 + (if (active != null) 1 else 0)).u16(1000))
            }
        }

        private fun pageEnd() {
            val j = job ?: return
            val pg = page ?: return
            page = null
            val bits = runCatching { decode(pg) }.getOrNull()
            if (bits == null || againAt == pg.no) {
                // A page that does not decode, or the page asked for again, is printed again from there.
                if (againAt == pg.no) againAt = 0
                j.againFrom = pg.no
                return send(NplWriter(S.PAGE_AGAIN).u16(pg.no))
            }
            val img = BufferedImage(pg.width, pg.rows, BufferedImage.TYPE_BYTE_BINARY)
            bits.copyInto((img.raster.dataBuffer as DataBufferByte).data)
            ImageIO.write(img, "png", File(outDir, "job${j.id}-page${pg.no}.png"))
            j.sheets++; pagesPrinted++
            send(NplWriter(S.JOB_EVENT).u32(j.id).u8(2).u16(j.sheets).u16(j.pages).u8(0).str(""))
        }

        private fun firmwareBegin(size: Int, proof: ByteArray) {
            val no = when {
                !proof.contentEquals(NplAuth.proof("NP2900W-FW/2|", nonce, serial)) -> "auth" to "the proof does not match this printer"
                ota != 0 -> "updating" to "an update is already running"
                active != null -> "busy" to "the printer is printing"
                size <= 0 || size > FW_MAX -> "size" to "an image of $size bytes does not fit"
                else -> null
            }
            if (no != null) return send(NplWriter(S.FW_RESULT).u8(0).str(no.first).str(no.second).str(""))
            fw = ByteArrayOutputStream(size); fwSize = size
            ota = 1; otaPercent = 0
            send(NplWriter(S.FW_READY))
        }

        private fun firmwareData(p: ByteArray) {
            val image = fw ?: return
            image.write(p)
            otaPercent = (image.size() * 100L / fwSize).toInt()
            if (image.size() < fwSize) return
            fw = null
            val text = String(image.toByteArray(), Charsets.ISO_8859_1)
            val at = text.indexOf(FW_MARK)
            val version = if (at < 0) "" else text.substring(at + FW_MARK.length).takeWhile { it !in "\r\n\u0000" }
            if (image.size() != fwSize || version.isEmpty()) {
                ota = 0
                return send(NplWriter(S.FW_RESULT).u8(0).str(if (version.isEmpty()) "image" else "size")
                    .str("not a firmware image for this printer").str(""))
            }
            ota = 3
            send(NplWriter(S.FW_RESULT).u8(1).str("ok").str("written, restarting").str(version))
            // The restart: every session drops, and the new version comes up with a fresh uptime.
            timer.schedule(RESTART_MS) {
                synchronized(lock) { sockets.toList() }.forEach { runCatching { it.close() } }
                synchronized(lock) { firmware = version; boot = System.nanoTime(); ota = 0; otaPercent = 0 }
            }
        }
    }

    // ---- jobs ----

    private fun dupWriter(id: Long, state: Int, token: Long, fronts: Int, left: Int) =
        NplWriter(S.DUP_EVENT).u32(id).u8(state).u32(token).u16(fronts).u16(left).u8(if (trayGate) 1 else 0).u16(0).u8(0)

    private fun dupEvent(j: Job, state: Int, to: Session) =
        to.send(dupWriter(j.id, state, j.token, j.fronts, if (state == S.DUP_FLIP) FLIP_S else 0))

    /** Ends the active job [j] and tells its session, if one is attached. Runs under the lock. */
    private fun finish(j: Job, outcome: Int, message: String) {
        if (active !== j) return
        active = null
        lastFailed = outcome == S.OUT_FAILED
        // Fronts that came out of a 2-sided job that did not end printed wait in the tray.
        if (j.duplex && j.dup >= S.DUP_FLIP && outcome != S.OUT_PRINTED) trayGate = true
        if (j.fp != null && j.sheets > 0) { rmLog += LogLine(j.fp, unixNow(), j.sheets); if (rmLog.size > 32) rmLog.removeAt(0) }
        val end = when (outcome) { S.OUT_PRINTED -> "OK"; S.OUT_CANCELED -> "CA"; else -> "ER" }
        j.session?.let { s ->
            s.detach()
            runCatching { s.send(NplWriter(S.JOB_DONE).u32(j.id).u8(outcome).u16(j.sheets).bytes(end.toByteArray()).str(message)) }
        }
    }

    private fun set(key: Int, r: NplReader): Pair<Int, String> = when (key) {
        S.SET_KEY_NAME -> {
            val n = r.str().trim()
            // An empty name gives the printer back its own (the app shows its host name).
            if (n.codePointCount(0, n.length) > S.NAME_CHARS || n.toByteArray().size > S.NAME_BYTES)
                S.SET_BAD to "a name is at most ${S.NAME_CHARS} characters"
            else { name = n; S.SET_OK to "" }
        }
        S.SET_KEY_CAL -> {
            val x = r.u16().toShort().toInt(); val y = r.u16().toShort().toInt()
            if (maxOf(Math.abs(x), Math.abs(y)) > S.CAL_LIMIT) S.SET_BAD to "a shift is at most ${S.CAL_LIMIT}"
            else { cal = x to y; S.SET_OK to "" }
        }
        S.SET_KEY_CAL_CLEAR -> { cal = null; S.SET_OK to "" }
        else -> S.SET_UNKNOWN_KEY to "unknown setting $key"
    }

    // ---- remote office ----

    /**
     * The printer's verdict on a device coming in through the relay, with the time its access ends
     * (unix seconds, 0 = no end): known devices by their fingerprint, new ones with the open invite's code.
     */
    fun admit(fp: ByteArray, kind: Int, deviceName: String, code: ByteArray?): Pair<RemoteVerdict, Long> = synchronized(lock) {
        val now = unixNow()
        val verdict = admitted(fp)
        val d = devices.find { it.fp.contentEquals(fp) }
        if (d != null || verdict != RemoteVerdict.Unknown) {
            if (verdict == RemoteVerdict.Ok) d?.last = now
            return verdict to (d?.until ?: 0L)
        }
        val inv = invite?.takeIf { code != null && it.code.contentEquals(code) && it.expires > now }
            ?: return RemoteVerdict.BadInvite to 0L
        if (devices.size >= MAX_DEVICES) return RemoteVerdict.Full to 0L
        val until = untilFor(inv.dur, now)
        devices += Device(fp, deviceName, kind, until, now, now)
        joins += Join(joins.size + 1L, fp, until, inv.code.copyOf(4))
        invite = null; rmEvents++
        RemoteVerdict.Joined to until
    }

    /** Ok for a device that may print now; Unknown for one the printer does not know. */
    private fun admitted(fp: ByteArray): RemoteVerdict {
        val d = devices.find { it.fp.contentEquals(fp) }
        return when {
            !rmOn -> RemoteVerdict.Off
            blocked.any { it.contentEquals(fp) } -> RemoteVerdict.Blocked
            d == null -> RemoteVerdict.Unknown
            d.until != 0L && d.until <= unixNow() -> RemoteVerdict.Expired
            else -> RemoteVerdict.Ok
        }
    }

    private fun untilFor(dur: Int, now: Long) = when (dur) {
        S.DUR_15M -> now + 15 * 60
        S.DUR_1H -> now + 3600
        S.DUR_1MONTH -> now + 30 * 86400
        else -> 0L
    }

    private fun rmDone(of: Int, code: Int) = NplWriter(S.RM_DONE).u8(of).u8(code).str(if (code == S.RMC_OK) "" else RMC_TEXT[code])

    private fun rmSet(op: Int): Int {
        when (op) {
            S.RM_ON -> rmOn = true
            S.RM_OFF -> { rmOn = false; invite = null }
            S.RM_WIPE -> { rmOn = false; invite = null; devices.clear(); joins.clear(); rmLog.clear() }
            else -> return S.RMC_BAD
        }
        rmEvents++
        return S.RMC_OK
    }

    private fun rmInvite(dur: Int): Int {
        if (dur == S.DUR_CANCEL) { invite = null; return S.RMC_OK }
        return when {
            dur > S.DUR_FOREVER -> S.RMC_BAD
            !rmOn -> S.RMC_OFF
            devices.size >= MAX_DEVICES -> S.RMC_FULL
            else -> {
                invite = Invite(ByteArray(16).also { random.nextBytes(it) }, dur, unixNow() + INVITE_S)
                S.RMC_OK
            }
        }
    }

    private fun rmDevice(op: Int, fp: ByteArray, dur: Int): Int {
        val d = devices.find { it.fp.contentEquals(fp) }
        val isBlocked = blocked.any { it.contentEquals(fp) }
        when (op) {
            S.RM_EXTEND -> {
                if (d == null) return S.RMC_NO_DEVICE
                if (dur !in S.DUR_15M..S.DUR_FOREVER) return S.RMC_BAD
                d.until = untilFor(dur, unixNow())
            }
            S.RM_REMOVE -> if (!devices.remove(d ?: return S.RMC_NO_DEVICE)) return S.RMC_NO_DEVICE
            S.RM_BLOCK -> if (d == null && !isBlocked) return S.RMC_NO_DEVICE else if (!isBlocked) blocked += fp
            S.RM_UNBLOCK -> if (!blocked.removeAll { it.contentEquals(fp) }) return S.RMC_NO_DEVICE
            S.RM_UNBLOCK_OLD -> blocked.removeAll { b -> devices.none { it.fp.contentEquals(b) } }
            else -> return S.RMC_BAD
        }
        rmEvents++
        return S.RMC_OK
    }

    /** The RM_INFO payload, in the order NplClient.parseRmInfo reads it. */
    private fun rmInfo(): NplWriter {
        val now = unixNow()
        val w = NplWriter(S.RM_INFO).u8(if (rmOn) 1 else 0).u8(rmLink).u32(now).str(printerId).u8(devices.size)
        devices.forEach { w.bytes(it.fp).str(it.name).u8(it.kind).u32(it.until).u32(it.added).u32(it.last) }
        w.u8(blocked.count { b -> devices.none { it.fp.contentEquals(b) } })
        w.u8(rmLog.size); rmLog.forEach { w.bytes(it.fp).u32(it.at).u16(it.pages) }
        w.u32(0).u8(joins.size); joins.forEach { w.u32(it.seq).bytes(it.fp).u32(it.until).bytes(it.code4) }
        // Health of the relay link: this stand-in has none to measure (0xFFFF = not measured).
        w.u8(1).u16(0xFFFF).u16(0xFFFF).u16(0xFFFF).u32(0).u16(0).u32(0).u8(0).str("").str("")
        val seen = devices.filter { it.last != 0L }
        w.u8(seen.size); seen.forEach { w.bytes(it.fp).u16(minOf(65535L, now - it.last).toInt()) }
        // The devices still trusted: a listed device missing here shows as blocked.
        val trusted = devices.filter { d -> blocked.none { it.contentEquals(d.fp) } }
        w.u8(trusted.size); trusted.forEach { w.bytes(it.fp) }
        return w
    }

    companion object {
        const val MODEL = "NP2900W"
        const val FW_MARK = "NP2900W-FW:"
        const val FW_MAX = 8 * 1024 * 1024
        const val FLIP_S = 600
        const val INVITE_S = 60
        const val MAX_DEVICES = 10
        const val WAITER_MS = 15_000L
        const val OFFER_MS = 30_000L
        const val RESTART_MS = 3_000L
        private val RMC_TEXT = listOf("", "bad request", "not allowed from here", "no such device", "no time set", "remote access is off", "no room for another device")

        private fun nowMs() = System.nanoTime() / 1_000_000L
        private fun unixNow() = System.currentTimeMillis() / 1000L
        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

        /** Lower-case RFC 4648 base32 (a–z, 2–7), as a printer id is written. */
        private fun base32(b: ByteArray): String {
            val sb = StringBuilder(); var buf = 0; var bits = 0
            for (x in b) {
                buf = (buf shl 8) or (x.toInt() and 0xff); bits += 8
                while (bits >= 5) { sb.append("abcdefghijklmnopqrstuvwxyz234567"[(buf shr (bits - 5)) and 31]); bits -= 5 }
            }
            return sb.toString()
        }

        /** The page's bitmap, 1 bit a pixel, MSB first, 0 = black: zlib off, then NplPageCoder's records undone. */
        private fun decode(pg: PageIn): ByteArray {
            val raw = pg.data.toByteArray()
            val coded = if (pg.enc and 1 != 0) InflaterInputStream(raw.inputStream()).readBytes() else raw
            check(coded.size.toLong() == pg.coded) { "coded length ${coded.size}, announced ${pg.coded}" }
            val v32 = pg.enc and 2 != 0
            val bpl = (pg.width + 7) / 8
            val out = ByteArray(bpl * pg.rows)
            var i = 0; var y = 0
            while (y < pg.rows) {
                val count = (coded[i++].toInt() and 0xff) + 1
                val ref = if (v32) coded[i++].toInt() and 0xff else 0
                val line = ByteArray(bpl); var x = 0
                while (x < bpl) {
                    val h = coded[i++].toInt()
                    if (h >= 0) { val v = coded[i++]; repeat(h + 1) { line[x++] = v } }
                    else { coded.copyInto(line, x, i, i + 1 - h); i += 1 - h; x += 1 - h }
                }
                check(x == bpl && y + count <= pg.rows && (ref == 0 || ref <= y))
                // A run repeats the line itself; with ref 32 the runs coded it XOR the line 32 rows up.
                if (ref != 0) for (k in 0 until bpl) line[k] = (line[k].toInt() xor out[(y - ref) * bpl + k].toInt()).toByte()
                repeat(count) { line.copyInto(out, y * bpl); y++ }
            }
            check(i == coded.size)
            return out
        }
    }
}

/** `stubs/run printer <address> [outdir [proto]]`: runs one stand-in printer until it is killed. */
fun main(args: Array<String>) {
    val addr = args.getOrElse(0) { "127.0.0.2" }
    val out = File(args.getOrElse(1) { System.getProperty("java.io.tmpdir") + "/np2900w-printer-$addr" })
    val p = StandInPrinter(addr, out, args.getOrNull(2)?.toInt() ?: S.VERSION).start()
    println("stand-in printer ${p.serial} (protocol ${p.proto}, firmware ${p.firmware}) on $addr: " +
        "http://$addr/api/info and NPL $addr:${S.TCP_PORT}; pages go to ${out.absolutePath}")
    CountDownLatch(1).await()
}
