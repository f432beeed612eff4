/*
 * Holds the settings, shared state and helpers of one print job aimed at one printer. Fields
 * marked volatile or atomic are read and written from different threads, for example by cancel(),
 * continueDuplex() and progress reporting. Cancellation runs one way: cancel() sets a flag once,
 * tells the printer when a board id exists, then always completes cancelSignal, which cancellable() watches
 * to cancel the block it wraps. Queue frames are re-sent only when the backlog signature changes
 * or queueEveryMs has passed.
 *
 * Drives one print job over an NplClient. It sends each page once the printer grants it, and goes
 * back to any page the printer asks for again. For a 2-sided job it ends the pass of the faces,
 * waits, and then sends the backs before the close. runJob keeps its loop state in locals: the
 * page index, the phase, the suppress flag and the final report. The fields wire, sent, outSheets,
 * hold and gate keep the totals that reports and the result read. The close's final report sets
 * the sheet count and picks the outcome.
 *
 * Tracks a job's hold and sent count, turns hold codes and board faults into plain sentences and
 * strings keys, and after the last byte polls the status until the final sheet leaves. With
 * sheetOutTimeoutMs left at zero the deadline equals the start time, so the wait ends at once.
 */
package com.calvetor.np2900w.core

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * One print job aimed at one printer.
 *
 * @param connect opens a fresh link to the printer.
 */
class PrintJob(
    private val expectedSerial: String,
    private val halftone: Halftone = Halftone(),
    private val placement: PlacementSettings = PlacementSettings(),
    private val connect: suspend () -> NplLink,
) {
  var jobName = "document"
  var userName = "android"
  var clientName = "NP2900W-Android"
  var progress: ((JobProgress) -> Unit)? = null
  var fullBleedFit = true
  var fullBleedMarginMm = 5.0

  // stall watchdog intervals, ms
  var silenceLimitMs = 60_000L
  var sheetOutTimeoutMs = 8_000L
  var sheetOutPollMs = 300L
  var queueLinkToleranceMs = 25_000L
  var queueRetryOnLossMs = 2_000L
  var keepAliveMs = 10_000L

  // sourceId 0 = a lone job (no queue frame).
  var sourceId = 0L

  var backlog: (() -> List<NplQueueItem>)? = null
  var queueEveryMs = 10_000L
  var statusEveryAsks = 5
  var duplexResumeWindowMs = 11L * 60L * 1000L

  @Volatile var flipping = false
    private set
  /**
   * Turns true as soon as cancel() starts, before the printer has been told.
   */
  val cancelRequested: Boolean get() = cancelRequestedFlag.get()

  /** This print's job id on the board, its ticket while it waits in the printer's queue, or 0. */
  val boardId: Long get() = if (id != 0L) id else ticket

  /**
   * Only raises goFlip; nothing here clears it, so repeated calls act like one.
   */
  fun continueDuplex() {
    goFlip.set(true)
  }

  private val goFlip = AtomicBoolean(false)
  private val cancelRequestedFlag = AtomicBoolean(false)
  // Internal, so PrintJobCancelWatcher can wait on it too.
  internal val cancelSignal = CompletableDeferred<Unit>()
  @Volatile private var cur: NplClient? = null
  @Volatile private var link: NplLink? = null
  @Volatile private var dupJob: NplDupEvent? = null
  private var jobEvents: ((NplJobEvent) -> Unit)? = null
  @Volatile private var lineKey: String? = null
  @Volatile private var ticket = 0L

    /** The job's id, as it shows in the log. */
    @Volatile
    var id: Long = 0
        private set

    /** Running total of what each page send returned. */
    @Volatile
    var wire: Long = 0
        private set

    /**
     * Sheets out so far. It is read to choose between PartiallyPrinted and Failed before the
     * close, then set from the final report's sheetsOut.
     */
    private val outSheets = AtomicInteger(0)

    /**
     * Highest page number sent. maxOf keeps it from dropping when the printer asks for earlier
     * pages again.
     */
    @Volatile
    var sent: Int = 0
        private set

    /**
     * Set while the printer holds the job; passed on with each report. Volatile so a write from
     * one thread is seen by readers on another.
     */
    @Volatile
    var hold: String? = null
        private set

    /** Passed on as [JobResult.trayGate] with the job's result. */
    @Volatile
    private var gate = false

  @Volatile private var holdClass = 0

  private var t0 = 0L
  private fun heard() {
    lastAnsweredMs = now()
  }

  /** Last time the printer answered. */
  @Volatile var lastAnsweredMs: Long = 0
    private set

  @Volatile var refusedCode = 0
    private set

  @Volatile private var queueAt = 0L

  /** Signature of the backlog last sent in a queue frame. */
  @Volatile private var queueSig = ""

  companion object {
    const val ENGINE_PRINTING = 0x4541

        /** The hold code as one plain sentence for the person at the printer. */
        fun holdSentence(hold: Int): String = when (hold) {
            // Codes 1 and 6 share one sentence, as holdKey maps both to state.warmup.
            1, 6 -> "The printer is getting ready"
            2 -> "Out of paper - load paper, then press the key on the printer"
            3 -> "Paper jam - clear it and close the cover"
            4 -> "The cover is open"
            5 -> "The toner cartridge is missing"
            else -> "The printer is holding this job - check the printer"
        }

        /** The strings key for a hold code, or null when it has none. */
        fun holdKey(hold: Int): String? = when (hold) {
            1, 6 -> "state.warmup"
            2 -> "state.paper"
            3 -> "state.jam"
            4 -> "state.door"
            5 -> "state.toner"
            else -> null
        }

        /** The strings key of [info]'s fault when it needs a hand at the printer, or null
         *  otherwise. */
        fun needsHandKey(info: BoardInfo): String? {
            val state = MachineState.from(info)
            // Service counts as needing a hand even though no hold code maps to it; any other
            // fault gives null.
            return when (state.fault) {
                MachineFault.Service,
                MachineFault.Jam, MachineFault.Door, MachineFault.Toner,
                MachineFault.Paper -> state.key
                else -> null
            }
        }

        /** The cancel message, with how many sheets had already come out. */
        fun canceledText(printed: Int): String =
            if (printed > 0) "canceled; $printed sheet(s) had already come out" else "canceled"

        /**
         * Monotonic milliseconds, the clock of JobRunner and NplConnection too.
         * Integer division truncates, so the result lags nanoTime by under one millisecond.
         */
        fun now(): Long = System.nanoTime() / 1_000_000
  }

  // Runs [block], cancelling it once the job's cancel signal fires.
  private suspend fun <T> cancellable(block: suspend CoroutineScope.() -> T): T = coroutineScope {
    val work = async { block() }
    val watch = launch {
      cancelSignal.await()
      work.cancel()
    }
    try {
      work.await()
    } finally {
      watch.cancel()
    }
  }

  /**
   * An id of 0 means no board id yet, so the result carries null, and the elapsed time is measured
   * from t0.
   */
  private fun result(o: JobOutcome, msg: String, printed: Int): JobResult =
      JobResult(o, msg, sent, printed, id.takeIf { it != 0L }, wire, now() - t0)

  /**
   * Cancels the job: tells the printer (over the current link, or a fresh one) when the job
   * already has a board id, then fires the cancel signal.
   */
  suspend fun cancel() {
    // Only the first caller goes on. Later calls return at once without waiting for the signal.
    if (!cancelRequestedFlag.compareAndSet(false, true)) return
    try {
      val id = this.id
      if (id != 0L) {
        // One 8 s bound covers both the out-of-band cancel and opening, greeting and
        // authenticating a fresh link.
        withTimeout(8_000L) {
          val current = link
          val done = if (current != null) {
            current.cancelOutOfBand(id)
          } else {
            connect().use { fresh ->
              fresh.client.hello("$clientName-cancel")
              fresh.client.auth()
              fresh.client.cancel(id)
            }
          }
          Log.info("cancel: CANCEL $id -> ${if (done) "done" else "not found"}")
        }
      }
    } catch (e: Exception) {
      // TimeoutCancellationException is a CancellationException, so it is singled out. A timeout
      // is only logged, while a real cancellation of the caller is rethrown.
      if (e is CancellationException && e !is TimeoutCancellationException) throw e
      Log.warn("cancel: could not tell the printer: ${e.message}")
    } finally {
      // Runs even when telling the printer failed, so the job always stops.
      cancelSignal.complete(Unit)
    }
  }

  private fun report(phase0: String, page: Int, pages: Int, msg: String? = null) {
    // While flipping, the printing, sent and render phases are all reported as "flip".
    val phase = if (flipping && phase0 in setOf("printing", "sent", "render")) "flip" else phase0
    // A hold class is sent only while a hold is set, and a line key only in the "queued" phase.
    progress?.invoke(
        JobProgress(
            phase,
            page,
            pages,
            wire,
            msg,
            outSheets.get(),
            if (hold != null) holdClass else 0,
            if (phase == "queued") lineKey else null,
            boardId,
        )
    )
  }

  private fun sig(items: List<NplQueueItem>): String =
      items.joinToString(",") { "${it.tag}/${it.pages}/${it.usb}" }

  /**
   * The signature and time are stored only when sendQueue reports success, so a failed send is
   * offered again by queueDue().
   */
  private fun reportQueue(c: NplClient, head: Long) {
    val backlog = backlog
    if (backlog != null && sourceId != 0L) {
      val list = backlog()
      if (c.sendQueue(sourceId, head, userName, list)) {
        queueSig = sig(list)
        queueAt = now()
      }
    }
  }

  // A queue frame when the backlog changed or the resend interval passed, else null.
  private fun queueDue(): ByteArray? {
    val backlog = backlog ?: return null
    if (sourceId == 0L) return null
    val list = backlog()
    val s = sig(list)
    // With queueEveryMs at 10,000, an unchanged backlog 4 s after the last send gives null. A
    // changed backlog, or 10 s passing, builds a frame and resets both markers.
    if (s == queueSig && now() - queueAt < queueEveryMs) return null
    queueSig = s
    queueAt = now()
    return NplClient.queueFrame(sourceId, id, userName, list)
  }

  /**
   * Runs encoding on Dispatchers.Default, off the caller's thread.
   */
  private suspend fun encodeOn(encoder: PageEncoder, doc: PageSource, p: Int, v32: Boolean): NplPage =
      withContext(Dispatchers.Default) {
        val job = coroutineContext[Job]
        // With no Job in the context the check always reports active, so encoding never stops
        // early.
        encoder.encode(
            doc,
            p,
            v32,
            { job == null || job.isActive },
        )
      }

  /**
   * Clears the link before closing it, so cancel() opens a fresh connection instead of using a
   * closing one. Errors from close are dropped.
   */
  private fun drop(l: NplLink?) {
    link = null
    runCatching { l?.close() }
  }

  /**
   * Prints [doc]: opens the link, greets and authenticates, reports the queue, asks for the job
   * until the printer grants it (waiting as it says between asks), then runs it page by page. A
   * refusal, a lost printer, a render failure and a cancel all come back as the result.
   */
  suspend fun print(doc: PageSource): JobResult {
    t0 = now()
    val pages = doc.pageCount
    val duplex = doc as? DuplexSource
    val encoder = PageEncoder(halftone, placement, fullBleedFit, fullBleedMarginMm)
    // The printer's events of this job move the sheet count and the hold on.
    jobEvents = { e ->
      if (e.jobId == id) {
        heard()
        outSheets.set(e.sheetsOut)
        holdClass = e.hold
        hold = if (e.hold != 0) holdSentence(e.hold) else null
        report(if (hold != null) "held" else if (outSheets.get() > 0) "printing" else "sent", sent, pages, hold)
      }
    }
    report("render", 0, pages)
    var jobLink: NplLink? = null
    try {
      val nl = cancellable { connect() }
      jobLink = nl
      link = nl
      val c = nl.client
      val h = cancellable { hello(nl) }
      heard()
      if (!h.serial.equals(expectedSerial, ignoreCase = true))
        return result(JobOutcome.Unreachable, "the printer at this address is ${h.serial}, not $expectedSerial", 0)
      cancellable { auth(nl) }
      listen(c)
      reportQueue(c, id)
      // A protocol-2 printer gets its first page encoded before the job is asked for.
      var first: NplPage? = null
      if (c.proto2) first = cancellable { encodeFirst(c, encoder, doc) }
      ticket = 0L
      var asks = 0
      while (true) {
        val grant = cancellable { requestGrant(c, ticket, pages, if (duplex != null) NplSpec.JOB_DUPLEX else 0) }
        heard()
        when (grant) {
          is NplGrant.Ok -> { id = grant.jobId; break }
          is NplGrant.No -> {
            refusedCode = grant.code
            return result(if (grant.code == NplSpec.E_BUSY) JobOutcome.Busy else JobOutcome.Refused, grant.message, 0)
          }
          is NplGrant.Wait -> {
            ticket = grant.ticket
            // Every statusEveryAsks-th ask also reads whether the printer needs a hand.
            if (++asks % statusEveryAsks == 0) lineKey = try {
              needsHandKey(BoardInfo.parse(cancellable { statusOf(c) }))
            } catch (e: IllegalArgumentException) {
              null
            }
            report("queued", 0, pages, "number ${grant.position} in the printer's queue")
            cancellable { waitGrant(grant) }
          }
        }
      }
      Log.info("job $id: granted - $pages page(s)${if (duplex != null) ", 2-sided" else ""} over ${nl.route}")
      report("render", 0, pages)
      return printBody(nl, first, doc, encoder, pages, duplex)
    } catch (e: CancellationException) {
      // Only the job's own cancel becomes a result; the caller's cancellation goes on.
      if (!cancelRequested) throw e
      return result(JobOutcome.Canceled, canceledText(outSheets.get()), outSheets.get())
    } catch (e: RenderFailedException) {
      return result(JobOutcome.Failed, e.message ?: "render failed", outSheets.get())
    } catch (e: IOException) {
      // A lost or closed session: unreachable while nothing was sent, failed after.
      return result(
          if (sent > 0) JobOutcome.Failed else JobOutcome.Unreachable,
          e.message ?: "the printer stopped answering",
          outSheets.get(),
      )
    } finally {
      // The link in use at the end: the one opened here, or the one the 2-sided wait opened again.
      val last = link ?: jobLink
      link = null
      last?.let { closeLink(it) }
    }
  }

  /**
   * Sets [c]'s hooks: this job's events and duplex events reach its record, and a protocol-3
   * printer gets the queue offer whenever one is due.
   */
  private fun listen(c: NplClient) {
    c.onEvent = jobEvents
    c.onDup = { e ->
      if (e.jobId == id) {
        dupJob = e
        gate = e.gate
      }
    }
    if (c.proto3) c.side = { queueDue() }
  }

  /** Sends the hello with this job's client name. */
  private suspend fun hello(link: NplLink): NplHello =
      link.client.hello(clientName)

  private suspend fun auth(nl: NplLink) {
        // Any failure during authentication propagates to the caller.
        nl.client.auth()
  }

  /** Queries the printer's current status. */
  private suspend fun statusOf(client: NplClient): String = client.status()

  /** Requests the job grant for the given ticket and page count. */
  private suspend fun requestGrant(
      client: NplClient,
      ticket: Long,
      pages: Int,
      flags: Int,
  ): NplGrant = client.requestJob(ticket, pages, jobName, userName, flags)

  /** Waits as a Wait grant asks before the job is asked for again. */
  private suspend fun waitGrant(grant: NplGrant.Wait) {
        // Only valid for Wait grants; e.g. retryMs 9000 waits 5000 ms.
        val waitMs = grant.retryMs.toLong().coerceIn(250L, 5000L)
        delay(waitMs)
  }

  /** Encodes the first page ahead of the job request while a keep-alive runs alongside. */
  private suspend fun encodeFirst(client: NplClient, encoder: PageEncoder, doc: PageSource): NplPage =
      coroutineScope {
        val keepAlive = launch(Dispatchers.IO) { keepAlive(client) }
        try {
          // Always requests page index 0, with the v32 flag as runJob uses for the other pages.
          encodeOn(encoder, doc, 0, client.proto2)
        } finally {
          keepAlive.cancel()
        }
      }

  /** Pings [client] whenever nothing has gone out for keepAliveMs. */
  private suspend fun keepAlive(client: NplClient) {
        // Runs until canceled; e.g. keepAliveMs 400 ticks every 200 ms, 5000 every 1000 ms.
        while (true) {
            // Tick interval is re-read each round so keepAliveMs changes take effect
            val tickMs = minOf(1000L, maxOf(10L, keepAliveMs / 2L))
            delay(tickMs)
            if (now() - client.connection.lastSendMs >= keepAliveMs) {
                // Ping errors are swallowed so one failure doesn't end the loop.
                runCatching { client.ping() }
            }
        }
  }

  /** Runs [block] on Dispatchers.Default, stopped by the job's cancel as [cancellable] is. */
  private suspend fun <T> runScoped(block: CoroutineScope.() -> T): T =
      cancellable { withContext(Dispatchers.Default) { block() } }

  /** Drops what only the wait in the printer's queue needed, once the job is under way. */
  private fun releaseTransients() {
    lineKey = null
  }

  /**
   * A failure to close comes back as a failed Result instead of being thrown.
   */
  private fun closeLink(jobLink: NplLink): Result<Unit> = runCatching { jobLink.close() }

  /** The job body: runs the job while a keep-alive runs alongside. */
  private suspend fun printBody(
    link: NplLink,
    first0: NplPage?,
    doc: PageSource,
    encoder: PageEncoder,
    pages: Int,
    duplex: DuplexSource?,
  ): JobResult = coroutineScope {
    val client = link.client
    // Keep the link alive on the IO dispatcher until the job ends.
    val keepAlive = launch(Dispatchers.IO) { keepAlive(client) }
    try {
        var first = first0
        val proto2 = client.proto2
        if (!proto2) {
            // Without proto2, the first page is encoded up front.
            first = runScoped {
                encoder.encodePage(doc, 0).also { releaseTransients() }
            }
        }
        // With proto2, first is passed exactly as the caller left it.
        runJob(client, link, doc, encoder, first, pages, proto2, duplex)
    } finally {
        // Cancelled in finally so the scope can return even when the job fails; coroutineScope
        // waits for every child, including this keep-alive.
        keepAlive.cancel()
    }
  }

    /**
     * Runs one whole job: the faces, for a 2-sided job the wait and the
     * backs, then the close. Returns its result.
     */
    private suspend fun runJob(
        client0: NplClient,
        link0: NplLink,
        doc: PageSource,
        encoder: PageEncoder,
        /** The first page, already encoded for sending. */
        first: NplPage?,
        pages: Int,
        v32: Boolean,
        duplex: DuplexSource?,
    ): JobResult {
        // Both are replaced after the 2-sided wait, which hands back the link to use from then on.
        var client = client0
        var link = link0

        // Zero-based page index; the page number sent is p + 1.
        var p = 0
        var phase = 0 // 0 = the faces, 1 = the backs
        // Once set, takeAgain is skipped, the 2-sided wait is skipped, and the job ends as Failed
        // or PartiallyPrinted even if the final report's outcome is OUT_PRINTED.
        var suppressAgain = false
        var done: NplJobDone? = null

        job@ while (true) {
            // Example: fronts = 3 of 6 pages. Phase 0 sends indexes 0 to 2; after Backs, p stays
            // at 3, so phase 1 sends indexes 3 to 5.
            val limit = if (duplex != null && phase == 0) duplex.fronts else pages
            send@ while (p < limit) {
                if (cancelRequested) throw CancellationException("canceled")
                client.pump()

                if (client.done != null) {
                    // The job is over already: go straight to the close.
                    suppressAgain = true
                    break@send
                }
                if (client.againFrom != 0) break@send // asked again: handled below

                // Page 1 was encoded before the call and is reused whenever sending goes back to
                // it; every other page is encoded on demand.
                val page = if (p == 0 && first != null) first else cancellable { encodeOn(encoder, doc, p, v32) }
                val pageNo = p + 1
                when (cancellable { grantPage(client, page, pageNo) }) {
                    PageGrant.Refused -> {
                        val why = client.takeLateRefusal()
                        Log.warn("job ${id}: page $pageNo refused - ${why?.message}")
                        // Refused outright and the close will tell how many came out.
                        suppressAgain = true
                        break@send
                    }
                    PageGrant.Done -> {
                        suppressAgain = true
                        break@send
                    }
                    // No answer to the grant: any sheet already out makes the result
                    // PartiallyPrinted rather than Failed.
                    PageGrant.Silent -> return result(
                        if (outSheets.get() > 0) JobOutcome.PartiallyPrinted else JobOutcome.Failed,
                        "the printer stopped answering; ${outSheets.get()} of $pages sheet(s) came out",
                        outSheets.get(),
                    )
                    PageGrant.Again -> break@send // handled below
                    else -> {
                        heard()
                        // wire sums whatever each send returns.
                        wire += cancellable { client.sendPage(page) }
                        // Checked after the send: if the printer asked again meanwhile, this page
                        // is not counted in sent and p does not advance.
                        if (client.againFrom != 0) break@send // asked again; handled below
                        sent = maxOf(sent, pageNo)
                        report(if (hold != null) "held" else if (outSheets.get() > 0) "printing" else "sent", sent, pages, hold)
                        p++
                    }
                }
            }

            // A 1-based page number from the printer; 0 means no request.
            val again = if (suppressAgain) 0 else client.takeAgain()
            if (again != 0) {
                // Example: with 5 pages, a request for page 7 ends the job here.
                if (again !in 1..pages) {
                    return result(
                        if (outSheets.get() > 0) JobOutcome.PartiallyPrinted else JobOutcome.Failed,
                        "the printer asked for page $again again, of $pages; ${outSheets.get()} sheet(s) came out",
                        outSheets.get(),
                    )
                }
                Log.info("job $id: the printer asks for the pages from $again again")
                // Example: again = 3 gives p = 2, so sending resumes with page 3 in the same
                // phase.
                p = again - 1
                continue@job
            }

            if (duplex != null && phase == 0 && !suppressAgain) {
                // End the pass of the faces and wait for the backs.
                client.passEnd()
                report(if (hold != null) "held" else "printing", sent, pages, hold)
                val (between, at) = waitBetween(client, link, pages)
                link = at
                client = link.client
                when (between) {
                    Between.Backs -> phase = 1
                    // Phase stays 0 and p is unchanged, so the next pass goes by what takeAgain
                    // returns.
                    Between.Again -> {} // the faces again
                    Between.Over -> {
                        // The job is already over: take its final report.
                        done = client.done
                        suppressAgain = true
                        break@job
                    }
                    // The result carries gate = true, whatever the field gate holds.
                    Between.Lost -> return result(
                        JobOutcome.Failed,
                        "the printer no longer has this 2-sided job (it restarted, or the wait ran out) " +
                            "- take the paper out of the bottom tray",
                        outSheets.get(),
                    ).copy(trayGate = true)
                }
                continue@job
            }

            // End the job and wait for its final report.
            client.endJob()
            report(if (hold != null) "held" else "printing", sent, pages, hold)
            done = cancellable { closeJob(client) }
            // No final report but a request to print again: restart the job loop so takeAgain
            // picks the page.
            if (done == null && client.againFrom != 0) continue@job // asks again after the close
            break@job
        }

        // No final report at all: Unreachable only if no page was sent, otherwise Failed.
        val jobDone = done ?: return result(
            if (sent > 0) JobOutcome.Failed else JobOutcome.Unreachable,
            "the printer stopped answering; ${outSheets.get()} of $pages sheet(s) came out",
            outSheets.get(),
        )
        heard() // the final report of a closing job
        outSheets.set(jobDone.sheetsOut)
        client.pump()

        val reprints = reprints(duplex)

        // OUT_CANCELED maps to Canceled and keeps the gate field.
        if (jobDone.outcome == NplSpec.OUT_CANCELED)
            return result(
                JobOutcome.Canceled,
                canceledText(jobDone.sheetsOut),
                jobDone.sheetsOut,
            ).copy(trayGate = gate)
        // Any other nonzero outcome, or an early stop, uses the report's own message when it has
        // one.
        if (jobDone.outcome != NplSpec.OUT_PRINTED || suppressAgain)
            return result(
                if (jobDone.sheetsOut > 0) JobOutcome.PartiallyPrinted else JobOutcome.Failed,
                jobDone.message.ifEmpty { "only ${jobDone.sheetsOut} of $pages sheet(s) came out" },
                jobDone.sheetsOut,
            ).copy(reprint = reprints, trayGate = gate)

        // Wait for the last sheet to come out before calling the job done.
        waitForSheetOut(client, pages)

        // Sheets to print again make the result PartiallyPrinted even when every sheet came out.
        return when {
            reprints != null -> result(
                JobOutcome.PartiallyPrinted,
                "${jobDone.sheetsOut} page(s) printed; a sheet of the backs was lost - print it again",
                jobDone.sheetsOut,
            ).copy(reprint = reprints, trayGate = gate)
            // Printed needs at least as many sheets out as pages; fewer gives PartiallyPrinted.
            jobDone.sheetsOut >= pages -> result(
                JobOutcome.Printed,
                "${jobDone.sheetsOut} page(s) printed",
                jobDone.sheetsOut,
            ).copy(trayGate = gate)
            else -> result(
                JobOutcome.PartiallyPrinted,
                "${jobDone.sheetsOut} page(s) printed",
                jobDone.sheetsOut,
            ).copy(trayGate = gate)
        }
    }

    /** Begins a page and waits for its grant, bounded by the silence limit. */
    private suspend fun grantPage(client: NplClient, page: NplPage, no: Int): PageGrant =
        client.pageBegin(page, no, silenceLimitMs)

    /** Wait for the job to complete, bounded by the silence limit. */
    private suspend fun closeJob(client: NplClient): NplJobDone? =
        client.waitDone(silenceLimitMs)

    /**
     * The wait of a 2-sided job between its faces and its backs. The printer prints the faces and
     * holds the job (duplex state DUP_FLIP) until the person has turned the stack over and pressed
     * Continue; the go-ahead then goes out and the printer turns to the backs (DUP_BACKS). A link
     * lost on the way is opened again and the job resumed by its token while
     * duplexResumeWindowMs lasts. Hands back how the wait ended and the link to go on with.
     */
    private suspend fun waitBetween(client0: NplClient, link0: NplLink, pages: Int): Pair<Between, NplLink> {
        var nl = link0
        var c = client0
        val since = now()
        try {
            while (true) {
                val e = try {
                    val out = cancellable { waitFacesOut(c) }
                    if (out != null && out.jobId == id && out.state == NplSpec.DUP_FLIP) {
                        flipping = true
                        report("printing", sent, pages, hold)
                    }
                    if (out == null || c.done != null || c.againFrom != 0) out else cancellable { waitBacks(c) }
                } catch (x: NplClosedException) {
                    Log.warn("job $id: the link was lost in the 2-sided wait - ${x.message}")
                    null
                }
                if (c.done != null) return Between.Over to nl
                if (c.againFrom != 0) return Between.Again to nl
                if (e != null && e.jobId == id && e.state == NplSpec.DUP_BACKS) return Between.Backs to nl
                // Silence or a lost link: open again and resume the job while the window lasts.
                val token = dupJob?.token
                if (token == null || now() - since > duplexResumeWindowMs) return Between.Lost to nl
                drop(nl)
                cancellable { delay(queueRetryOnLossMs) }
                try {
                    nl = cancellable { connect() }
                    link = nl
                    c = nl.client
                    cancellable { hello(nl) }
                    cancellable { auth(nl) }
                    listen(c)
                    heard()
                    dupJob = cancellable { resume(nl, token) } ?: return Between.Lost to nl
                } catch (x: IOException) {
                    Log.warn("job $id: the 2-sided job could not be resumed yet - ${x.message}")
                }
            }
        } finally {
            flipping = false
        }
    }

    /**
     * Waits for a duplex event of this job at state DUP_FLIP or above, passing the silence limit.
     */
    private suspend fun waitFacesOut(c: NplClient): NplDupEvent? {
    // Unlike waitBacks, the second callback always returns false, so goFlip plays
    // no part here.
    return c.waitDup(
        { e: NplDupEvent? ->
            e != null
                && e.jobId == id
                && e.state >= NplSpec.DUP_FLIP
        }, { _, _ ->
            false
        }, silenceLimitMs
    )
    }

    /**
     * Waits for a duplex event belonging to this job whose state is exactly DUP_BACKS, passing the job's
     * silence limit.
     */
    private suspend fun waitBacks(c: NplClient): NplDupEvent? {
    return c.waitDup(
        { e: NplDupEvent? ->
            e != null
                && e.jobId == id
                && e.state == NplSpec.DUP_BACKS
        }, {
            // This callback ignores both arguments and returns goFlip as read at each call, so a
            // flag set elsewhere is seen.
            _, _ ->
            goFlip.get()
        }, silenceLimitMs
    )
    }

    /**
     * Resumes this job by id and token through the link's client, returning the duplex event.
     * Null when the printer refuses.
     */
    private suspend fun resume(nl: NplLink, token: Long): NplDupEvent? {
    return nl.client.resume(id, token)
    }

    /**
     * The slots to print again after a 2-sided job: the pages (1-based, as sent) that the
     * printer's last duplex event names as skipped, as pages of the source behind [duplex]. Null
     * when it names none, or the job was one-sided.
     */
    private fun reprints(duplex: DuplexSource?): List<Int>? {
        val d = duplex ?: return null
        val skipped = dupJob?.skipPages?.takeIf { it.isNotEmpty() } ?: return null
        return skipped.map { d.slot(it - 1) }
    }

    /** After a job's last byte is sent, waits for the final sheet to leave the printer.
     *  While the engine reports ENGINE_PRINTING (0x4541) the job is still printing and progress is reported;
     *  any other status, a failed or unreadable status read, or the timeout ends the wait. */
    private suspend fun waitForSheetOut(client: NplClient, pages: Int) {
        // Milliseconds from the monotonic nanoTime clock, so wall-clock changes do not stretch or
        // cut the wait; a 30000 timeout ends polling 30 s after entry.
        val deadline = now() + sheetOutTimeoutMs
        while (now() < deadline) {
            val info = try {
                BoardInfo.parse(client.status())
            } catch (e: IOException) {
                return
            } catch (e: IllegalArgumentException) {
                return
            }
            if (info.engineStatus != ENGINE_PRINTING) return
            report("printing", sent, pages)
            // With a poll of zero, status reads run back to back until the deadline.
            delay(sheetOutPollMs)
        }
    }

    /** How a 2-sided job's wait between the faces and the backs ends. */
    private enum class Between {
        Backs,
        Again,
        Over,
        Lost,
    }
}
