/*
 * Runs one print job through repeated attempts until it reaches a final outcome. Each attempt
 * looks for the printer locally and then over a remote route, waits with backoff while neither is
 * available, builds a PrintJob and feeds its progress back into the JobRecord. A busy printer is
 * retried at a fixed interval, and a vanished printer is waited for within a time window. One
 * shared cancel signal is checked between steps and raced against every suspending call through
 * cancellable, so a cancel turns into a Canceled result instead of an exception.
 */
package com.calvetor.np2900w.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one print job end to end - discover, render, send, retry - for every
 * front end. The runner calls into the app only through the suspend/callback
 * seams below.
 */
class JobRunner(
    private val settings: () -> PrintSettings,
    private val resolve: suspend () -> BoardInfo?,
    private val publish: (BoardInfo?) -> Unit,
    private val userName: String,
) {
    /**
     * Fixed pause between retries while the printer reports Busy; these pauses never use up the
     * wait window.
     */
    var busyRetryMs = 5000L
    /**
     * Unit of the waitAgain backoff; the step is this value times 1, 2, 4, then 6.
     */
    var retryBaseMs = 5000L
    var nplPort = NplSpec.TCP_PORT

    /** Opens the NPL link to a printer found on the local network. */
    var connectTo: (BoardInfo) -> suspend () -> NplLink = { b -> { NplLink.connect(b, nplPort) } }

    /**
     * Called on every new PrintJob after the runner has set its fields and before printing, so it
     * can override any of them.
     */
    var configure: ((PrintJob) -> Unit)? = null
    /**
     * When set, overrides the settings' minutes as the wait window in milliseconds.
     */
    var waitForPrinterMs: Long? = null
    var sourceId: Long = 0
    var backlog: (() -> List<NplQueueItem>)? = null
    /**
     * Per-board placement; a null result falls back to the settings' placement.
     */
    var placementFor: ((BoardInfo) -> PlacementSettings?)? = null
    /**
     * Consulted only when resolve finds no local printer.
     */
    var remote: (suspend () -> RemoteRoute?)? = null
    var remoteDone: (() -> Unit)? = null
    /**
     * Called only for remote-route attempts, with a reader of the job's last-answer time;
     * remoteDone follows in a finally once printing ends.
     */
    var remoteStart: ((() -> Long) -> Unit)? = null

    /**
     * Never resets, because cancelSignal is never replaced, so after one cancel every later run
     * returns Canceled at once.
     */
    val cancelRequested: Boolean
        get() = cancelSignal.isCompleted

    /**
     * The job being printed, read by cancel and continueDuplex; null between attempts.
     */
    @Volatile
    private var current: PrintJob? = null

    /** Runs [block], aborting it with a [CancellationException] once the runner is canceled. */
    private suspend fun <T> cancellable(block: suspend CoroutineScope.() -> T): T = coroutineScope {
        // If the runner is canceled, the watcher cancels this work, and the await below then
        // throws CancellationException.
        val work = async { block() }
        val watch = launch {
            cancelSignal.await()
            work.cancel()
        }
        try {
            work.await()
        } finally {
            // Without this the watcher would keep waiting on the signal and coroutineScope would
            // never return.
            watch.cancel()
        }
    }

    suspend fun cancel() {
        // A second cancel does nothing.
        if (cancelSignal.isCompleted) return
        // Set before reading current: if the job is not yet assigned, run sees this flag and
        // cancels the new job itself.
        cancelWanted = true
        // The finally completes the signal even if the job's cancel throws.
        try { current?.cancel() }
        finally { cancelSignal.complete(Unit) }
    }

    /**
     * Returns false when there is no job or it is not waiting for a page flip.
     */
    fun continueDuplex(): Boolean {
        val job = current
        if (job == null || !job.flipping) return false
        job.continueDuplex()
        return true
    }

    /**
     * attempts grows once per call, not once per retry. The returned result is also applied to the
     * record.
     */
    suspend fun run(record: JobRecord, doc: PageSource, changed: (JobRecord) -> Unit): JobResult {
        record.attempts += 1
        val since = now()
        // Start of the wait window: the latest answer from the printer.
        var last = now()
        var result: JobResult? = null
        var hint: String? = null
        var waits = 0
        val snapshot = settings()
        // Negative minutes count as 0, which makes waitAgain give up at once; for example, 3
        // minutes gives 180000 ms.
        val waitMs: Long = waitForPrinterMs ?: (snapshot.waitForPrinterMinutes.coerceAtLeast(0) * 60_000L)
        fun canceledResult() = JobResult(
            JobOutcome.Canceled, "canceled", record.pagesSent, record.pagesPrinted, null,
            record.wireBytes, now() - since,
        )
        while (true) {
            if (cancelRequested) { result = canceledResult(); break }
            var connect: (suspend () -> NplLink)? = null
            // A var because a remote route can supply the board instead.
            var look = try {
                cancellable { resolve() }
            } catch (e: CancellationException) {
                // Cancellation from the caller's own scope is rethrown; only the runner's cancel
                // becomes a Canceled result.
                if (!cancelRequested) throw e
                result = canceledResult(); break
            }
            if (look == null) {
                val route = try {
                    cancellable { remote?.invoke() }
                } catch (e: CancellationException) {
                    if (!cancelRequested) throw e
                    result = canceledResult(); break
                }
                if (route != null && doc is DuplexSource) {
                    // Duplex is refused over a remote route.
                    record.remote = true
                    publish(null); hint = "job.duplex.remote"
                    result = JobResult(JobOutcome.Refused, "2-sided printing works only next to the printer", 0, 0, null, 0L, now() - since)
                    break
                }
                if (route != null) {
                    record.remote = true
                    if (route.look != null) {
                        look = route.look; connect = route.connect
                    } else {
                        val why = route.why
                        // True when why is null, is an error that is neither offline nor refused,
                        // or is a refusal with the NoTime verdict; these cases are waited out, and
                        // all others end the run as Refused.
                        val noTime = why !is RemoteOfflineException &&
                            (why !is RemoteRefusedException || why.welcome.verdict == RemoteVerdict.NoTime)
                        if (noTime) {
                            // A remote problem that may pass: wait and try again.
                            publish(null)
                            when (waitAgain(
                                record, "job.waitremote",
                                why?.message ?: "the server could not be reached",
                                last, waitMs, waits, changed,
                            )) {
                                true -> { waits++; continue }
                                false -> { result = if (cancelRequested) canceledResult() else JobResult(JobOutcome.Unreachable, "printer not reachable from outside for ${snapshot.waitForPrinterMinutes} min (${why?.message})", 0, 0, null, 0L, now() - since); break }
                            }
                        }
                        // A settled remote problem: name it instead of waiting it out.
                        publish(null); hint = remoteKey(why)
                        result = JobResult(JobOutcome.Refused, why?.message ?: "refused", 0, 0, null, 0L, now() - since)
                        break
                    }
                } else {
                    record.remote = false
                }
            } else {
                record.remote = false
            }
            if (look == null) {
                publish(null)
                when (waitAgain(record, "job.waitprinter", "printer not found", last, waitMs, waits, changed)) {
                    true -> { waits++; continue }
                    false -> { result = if (cancelRequested) canceledResult() else JobResult(JobOutcome.Unreachable, "printer not found for ${snapshot.waitForPrinterMinutes} min", 0, 0, null, 0L, now() - since); break }
                }
            }
            publish(look)
            val started = now()
            if (!look.speaksNpl) {
                // Old firmware: refuse without retrying.
                result = JobResult(JobOutcome.Refused, "printer ${look.serial} runs firmware ${look.firmware}; this driver needs firmware 2.0 or newer", 0, 0, null, 0L, now() - since)
                hint = "job.oldfirmware"
                break
            }
            record.state = JobState.Rendering
            // Keeps a pending canceling notice visible across the reset.
            if (record.messageKey != "job.canceling") record.messageKey = ""
            record.message = ""
            // Counts restart with each attempt; progress only raises them from here.
            record.pagesPrinted = 0; record.pagesSent = 0
            changed(record)
            // The per-job options beat the settings defaults.
            val options = record.doc?.options ?: JobPrintOptions.of(snapshot)
            val job = PrintJob(
                look.serial,
                Halftone(snapshot.whitePoint, darkness = options.darkness.coerceIn(-5, 5)),
                placementFor?.invoke(look) ?: snapshot.placement,
                connect ?: connectTo(look),
            )
            job.jobName = record.name
            job.userName = userName
            job.sourceId = this.sourceId
            job.backlog = this.backlog
            job.fullBleedFit = options.fullBleedFit
            job.fullBleedMarginMm = options.fullBleedMarginMm
            job.progress = { p ->
                record.pages = p.pages; record.wireBytes = p.wireBytes
                // Never let either page count go down.
                if (p.printed > record.pagesPrinted) record.pagesPrinted = p.printed
                if (p.phase != "render" && p.phase != "queued" && p.page > record.pagesSent) record.pagesSent = p.page
                if (p.phase == "queued") {
                    record.state = JobState.Queued
                    // The inline key marks the queued phase, and the else branch below clears it
                    // once the job moves on.
                    if (record.messageKey != "job.canceling") record.messageKey = "job.inline"
                } else {
                    if (record.messageKey == "job.inline") record.messageKey = ""
                    record.state = when (p.phase) {
                        "render" -> JobState.Rendering
                        "held" -> JobState.Held
                        "sent" -> JobState.Sending
                        else -> JobState.Printing
                    }
                }
                record.flipping = p.phase == "flip"
                record.message = p.message ?: ""
                record.stateKey = p.stateKey ?: ""
                if (p.boardId != 0L) record.boardId = p.boardId
                changed(record)
            }
            configure?.invoke(job)
            current = job
            if (connect != null) remoteStart?.invoke { job.lastAnsweredMs }
            // Covers a cancel that came before current was assigned above.
            if (cancelRequested || cancelWanted) job.cancel()
            result = try {
                job.print(doc)
            } finally {
                current = null
                // The wait window restarts from the printer's latest answer, or from this
                // attempt's start if it never answered, while the backoff step count in waits
                // carries on.
                last = if (job.lastAnsweredMs > started) job.lastAnsweredMs else started
                if (connect != null) remoteDone?.invoke()
            }
            // Refusal code E_REMOTE maps to the remote-expired notice.
            if (result.outcome == JobOutcome.Refused && job.refusedCode == NplSpec.E_REMOTE)
                hint = "job.remoteexpired"
            // A busy printer gets its own retry without counting against the wait budget.
            if (result.outcome == JobOutcome.Busy) {
                // waits is not raised here, so the backoff step stays where it was.
                record.state = JobState.Queued
                record.messageKey = "job.busy"; record.message = result.message
                changed(record)
                Log.info("job ${record.id}: busy (${result.message}) - retry in ${busyRetryMs / 1000.0} s")
                try {
                    cancellable { delay(busyRetryMs) }
                } catch (e: CancellationException) {
                    if (!cancelRequested) throw e
                    result = canceledResult(); break
                }
                continue
            }
            if (result.outcome == JobOutcome.Unreachable) {
                publish(null)
                when (waitAgain(record, "job.waitprinter", result.message, last, waitMs, waits, changed)) {
                    true -> { waits++; continue }
                    // Without a cancel, the job's own Unreachable result is kept.
                    false -> { if (cancelRequested) result = result.copy(outcome = JobOutcome.Canceled, message = "canceled"); break }
                }
            }
            break
        }
        // Every break sets result, so this fallback is only a guard.
        val final = result ?: canceledResult()
        // Pages never go below what was sent.
        record.pages = maxOf(record.pages, final.pagesSent)
        // A hint replaces the message key that apply set.
        record.apply(final); hint?.let { record.messageKey = it }
        // Clear the per-run board state.
        record.boardId = 0; record.stateKey = ""
        changed(record)
        Log.info("job ${record.id}: ${final.outcome} - ${final.message} (sent ${final.pagesSent}, printed ${final.pagesPrinted}, ${final.wireBytes} B, ${final.elapsedMs / 1000.0}s)")
        return final
    }

    /** Sleep one backoff step when the total wait window still allows it. */
    private suspend fun waitAgain(record: JobRecord, key: String, why: String, since: Long, windowMs: Long, n: Int, changed: (JobRecord) -> Unit): Boolean {
        val elapsed = now() - since
        if (elapsed >= windowMs) return false
        var backoff = retryBaseMs * minOf(6, 1 shl minOf(n, 3))   // 5, 10, 20, then 30 s
        // For example, with a 60000 ms window and 55000 ms used, left is 5000, so a 10000 ms step
        // is cut to 5000.
        val left = since + windowMs - now()
        if (left < backoff) backoff = left                        // never sleep past the window
        record.state = JobState.Queued
        // `key` names the message: the printer not being found, or the remote
        // server being unreachable.
        record.messageKey = key; record.message = why
        changed(record)
        Log.info("job ${record.id}: $why - waiting ${backoff / 1000.0} s (${elapsed / 1000} of ${windowMs / 1000} s used)")
        // A false caused by cancel leaves it to the caller to check cancelRequested and report
        // Canceled.
        return try { cancellable { delay(backoff) }; true }
        catch (e: CancellationException) { if (cancelRequested) false else throw e }
    }

    /**
     * Monotonic milliseconds, so wall-clock changes do not stretch or shrink the wait windows.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000L

    @Volatile
    private var cancelWanted = false
    /**
     * Completed only by cancel; both cancellable and cancelRequested read it.
     */
    private val cancelSignal = CompletableDeferred<Unit>()

    companion object {
        /** Message key for why the remote printer cannot be used right now. */
        fun remoteKey(why: Throwable?): String {
            if (why is RemoteOfflineException) return "job.remoteoffline"
            val refused = why is RemoteRefusedException
            if (refused && why.welcome.verdict == RemoteVerdict.Expired) return "job.remoteexpired"
            if (refused && why.welcome.verdict == RemoteVerdict.Off) return "job.remoteoff"
            if (refused) return "job.remoteremoved"
            return "job.waitremote"
        }
    }

    /**
     * A non-null look means the route can be printed through with connect; when look is null, why
     * holds the reason it cannot.
     */
    class RemoteRoute(
        val look: BoardInfo?,
        val why: Throwable?,
        val connect: suspend () -> NplLink,
    )
}
