/*
 * Holds the settings, shared state and helpers of one print job aimed at one printer. Fields
 * marked volatile or atomic are read and written from different threads, for example by cancel(),
 * continueDuplex() and progress reporting. Cancellation runs one way: cancel() sets a flag once,
 * tells the printer when a board id exists, then always completes cancelSignal, which cc() watches
 * to cancel the block it wraps. Queue frames are re-sent only when the backlog signature changes
 * or queueEveryMs has passed.
 */
package com.calvetor.np2900w.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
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

  /** This print's job id on the board, or 0 while still pending. */
  val boardId: Long get() = id

  /**
   * Only raises goFlip; nothing here clears it, so repeated calls act like one.
   */
  fun continueDuplex() {
    goFlip.set(true)
  }

  private val goFlip = AtomicBoolean(false)
  private val cancelRequestedFlag = AtomicBoolean(false)
  private val cancelSignal = CompletableDeferred<Unit>()
  @Volatile private var cur: NplClient? = null
  @Volatile private var id = 0L
  @Volatile private var link: NplLink? = null
  @Volatile private var dupJob: NplDupEvent? = null
  @Volatile private var gate = false
  private var jobEvents: ((NplJobEvent) -> Unit)? = null
  @Volatile private var lineKey: String? = null

  @Volatile private var sent = 0

  @Volatile private var hold: String? = null
  @Volatile private var holdClass = 0

  private var t0 = 0L
  @Volatile private var wire = 0L
  private fun heard() {
    lastAnsweredMs = now()
  }

  /** Last time the printer answered. */
  @Volatile var lastAnsweredMs: Long = 0
    private set

  private val outSheets = AtomicInteger(0)
  @Volatile var refusedCode = 0
    private set

  @Volatile private var queueAt = 0L

  /** Signature of the backlog last sent in a queue frame. */
  @Volatile private var queueSig = ""

  companion object {
    const val ENGINE_DONE = 0x4541

    fun now(): Long = System.currentTimeMillis()
  }

  // Runs [block], cancelling it once the job's cancel signal fires.
  private suspend fun <T> cc(block: suspend CoroutineScope.() -> T): T = coroutineScope {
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
  private fun r(o: JobOutcome, msg: String, printed: Int): JobResult =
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
            id,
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
        encoder.encode(doc, p, v32)
      }

  /**
   * Clears the link before closing it, so cancel() opens a fresh connection instead of using a
   * closing one. Errors from close are dropped.
   */
  private fun drop(l: NplLink?) {
    link = null
    runCatching { l?.close() }
  }
}
