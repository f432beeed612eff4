package com.calvetor.np2900w.office

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.OfficeLayout
import com.calvetor.np2900w.core.OfficeLayoutInfo
import com.calvetor.np2900w.core.OfficeOptions
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.ui.SheetState
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns office documents into PDFs by running LibreOffice in the separate
 * `:office` process, one job per fresh instance of that process.  Jobs with
 * layout options go through the layout macro; the rest through a plain
 * conversion.
 */
object OfficeConverter {

    private lateinit var app: Context

    /**
     * The application context is kept so that no shorter-lived context is held by this object.
     * init must run before any other call.
     */
    fun init(ctx: Context) { app = ctx.applicationContext }

    val profileDir: File get() = File(app.applicationInfo.dataDir)

    /** Every office call runs on this single thread, one at a time. */
    private val exec =
        Executors.newSingleThreadExecutor { Thread(it, "np2900w.office").apply { isDaemon = true } }

    /** Longest wait for a conversion to report back; after that the process
     *  is stopped so the queue moves on. */
    const val LIMIT_MS = 2 * 60_000L

    // ---- readiness ------------------------------------------------------

    /** LibreOffice is only available on aarch64 devices. */
    val available: Boolean get() = "aarch64" == System.getProperty("os.arch")

    private val warmMark: File get() = File(profileDir, "mtc-warm")
    val warm: Boolean get() = warmMark.exists()

    // ---- process control (pid + reply watching) -----------------------

    private enum class Outcome { Done, TimedOut, Canceled, Failed }
    private class Run(val outcome: Outcome, val reply: Bundle?)

    /** Run one job on its own instance of the office process, stopping the
     *  whole process once the job has answered, failed, timed out or been
     *  canceled. */
    private fun run(mode: String, args: Bundle, cancel: CancelFlag?, limitMs: Long = LIMIT_MS): Run {
        /**
         * The handler runs on the main looper while this thread polls the queue. A reply with no
         * data is queued as an empty Bundle, so it still ends the wait as Done.
         */
        val answers = LinkedBlockingQueue<Bundle>()
        val died = AtomicBoolean(false)
        // what == MSG_DONE: the service's answer to the job
        val replyTo = Messenger(Handler(Looper.getMainLooper()) { m -> if (m.what == OfficeService.MSG_DONE) answers.offer(m.data ?: Bundle()); true })
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // If linking fails, a death is seen only through onServiceDisconnected.
                try { binder.linkToDeath({ died.set(true) }, 0) } catch (e: Throwable) {}
                // what == MSG_JOB: start the job
                val msg = Message.obtain(null, OfficeService.MSG_JOB)
                // The caller's args are copied before "mode" is added, so the caller's Bundle
                // stays unchanged.
                msg.data = Bundle(args).apply { putString(OfficeService.K_MODE, mode) }; msg.replyTo = replyTo
                // A failed send counts as death, so the wait ends as Failed instead of running
                // until the deadline.
                try { Messenger(binder).send(msg) } catch (e: Throwable) { died.set(true) }
            }
            override fun onServiceDisconnected(name: ComponentName) { died.set(true) }
        }
        stopProcess(null) // never share the instance with a predecessor
        val starting = try { app.bindService(Intent(app, OfficeService::class.java), conn, Context.BIND_AUTO_CREATE) } catch (e: Throwable) { false }
        if (!starting) { Log.warn("office: could not start LibreOffice"); return Run(Outcome.Failed, null) }

        val deadline = SystemClock.elapsedRealtime() + limitMs
        var reply: Bundle?
        var outcome: Outcome
        /**
         * An answer is checked before cancel, death and the deadline, so a reply that arrives
         * together with any of them still counts as Done. Each pass waits at most 100 ms, so a
         * cancel or the deadline is noticed within about that much.
         */
        while (true) {
            reply = answers.poll(100, TimeUnit.MILLISECONDS)
            if (reply != null) { outcome = Outcome.Done; break }
            if (cancel?.isCancelled == true) { outcome = Outcome.Canceled; break }
            if (died.get()) { outcome = Outcome.Failed; Log.warn("office: LibreOffice ended without an answer"); break }
            if (SystemClock.elapsedRealtime() > deadline) { outcome = Outcome.TimedOut; break }
        }
        try { app.unbindService(conn) } catch (e: Throwable) {}
        /**
         * The pid is known only from a reply. After a cancel, failure or timeout, stopProcess
         * finds the process by its name instead.
         */
        val pid = if (reply != null) reply.getInt(OfficeService.K_PID, 0).takeIf { it > 0 } else null
        stopProcess(pid)
        reply?.getString(OfficeService.K_ERROR)?.let { Log.info("office: LibreOffice said: $it") }
        return Run(outcome, reply)
    }

    /** Kill the office process (and [pid]), then wait up to 3 s for it to
     *  actually vanish. */
    private fun stopProcess(pid: Int?) {
        val name = app.packageName + ":office"
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        fun running(): List<Int> = try {
            am.runningAppProcesses?.filter { it.processName == name }?.map { it.pid } ?: emptyList()
        } catch (e: Throwable) { emptyList() }
        // The reported pid is added to the pids found by process name; distinct() kills each one
        // only once.
        val pids = listOfNotNull(pid) + running()
        if (pids.isEmpty()) return
        pids.distinct().forEach { pid -> android.os.Process.killProcess(pid) }
        val wait = SystemClock.elapsedRealtime() + 3_000
        // This polls every 50 ms and gives up after 3 s even if the process still shows.
        while (running().isNotEmpty() && SystemClock.elapsedRealtime() < wait) SystemClock.sleep(50)
    }

    // ---- plain conversion ---------------------------------------------

    private fun plainArgs(input: File, pdf: File) = Bundle().apply {
        putString(OfficeService.K_IN, OfficeLayout.url(input))
        putString(OfficeService.K_OUT, OfficeLayout.url(pdf))
    }

    /**
     * An empty file counts as no output.
     */
    private fun made(f: File) = f.isFile && f.length() > 0

    /** Warm the office profile once by converting a throwaway text file,
     *  up to three tries, and mark the profile warm when a PDF came out.
     *
     *  **Caller holds [exec].** */
    private fun warmLocked(): Boolean {
        if (warm) return true
        if (!available) return false
        val scratch = File(app.cacheDir, "office/warmup-${UUID.randomUUID()}")
        try {
            scratch.mkdirs()
            val txt = File(scratch, "warmup.txt").apply { writeText("MTC NP2900W") }
            val pdf = File(scratch, "warmup.pdf")
            var warmed = false; var starts = 0
            val begin = SystemClock.elapsedRealtime()
            // There are at most three runs, each limited to LIMIT_MS, so a failing warm-up can
            // take about 6 minutes.
            while (!warmed && starts < 3) {
                starts++
                run(OfficeService.MODE_PLAIN, plainArgs(txt, pdf), null)
                warmed = made(pdf)
            }
            // Only the marker's existence is checked; the timestamp inside is just a record.
            if (warmed) runCatching { warmMark.writeText(System.currentTimeMillis().toString()) }
            Log.info("office: warm-up ${if (warmed) "done" else "FAILED"} in $starts run(s), ${SystemClock.elapsedRealtime() - begin} ms")
            return warmed
        } catch (e: Throwable) {
            Log.warn("office: warm-up: ${e.message}"); return false
        } finally { scratch.deleteRecursively() }
    }

    // ---- a session ----------------------------------------------------

    fun open(name: String, copyIn: (File) -> Unit): Pair<OfficeSession?, String?> {
        if (!available) return null to "file.office.missing"
        val work = File(app.cacheDir, "office/${UUID.randomUUID()}")
        // The extension is lowercased, limited to letters and digits, and cut to 8 characters. For
        // example, "Q3.Final.XLSX" gives "xlsx", and a name with no dot gives "".
        val kind = name.substringAfterLast('.', "").lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(8)
        return try {
            work.mkdirs()
            val input = File(work, "document.$kind")
            copyIn(input)
            // An empty copy is treated as unreadable; the work directory is removed on any
            // failure.
            if (!made(input)) throw IOException("empty")
            OfficeSession(name, work, input) to null
        } catch (e: Throwable) {
            Log.warn("office: $name: ${e.message}")
            work.deleteRecursively()
            null to "file.unreadable"
        }
    }

    /** One laid-out PDF from a session, or why there is none. [info] is the
     *  layout macro's own account of what it laid out. */
    class Result(val pdf: File?, val errorKey: String?, val canceled: Boolean, val info: OfficeLayoutInfo? = null)

    /** Lay the session out on [options]: spreadsheets and jobs with a set page
     *  turn go through the layout macro; everything else, and default-option
     *  jobs the macro could not lay out, through the plain conversion. */
    fun layout(s: OfficeSession, options: OfficeOptions, cancel: CancelFlag?): Result =
        exec.submit<Result> { layoutLocked(s, options, cancel) }.get()

    /** A layout that was canceled before it finished. */
    class Cancelled : Exception("office layout canceled")

    /** The sheet's form of [layout]: the laid-out PDF with the macro's account and its page
     *  count. A canceled layout throws [Cancelled]; one that made no readable PDF throws an
     *  IOException whose message is the error key. */
    fun layout(s: OfficeSession, options: OfficeOptions, cancel: CancelFlag): SheetState.Layout {
        val r = exec.submit<Result> { layoutLocked(s, options, cancel) }.get()
        if (r.canceled) throw Cancelled()
        val pdf = r.pdf ?: throw IOException(r.errorKey ?: "file.office.failed")
        val pages = FilePrint.pdfPages(pdf)
        if (pages < 1) throw IOException("file.office.failed")
        return SheetState.Layout(pdf, r.info, pages)
    }

    /** Post work to run on the conversion thread after what is already
     *  queued; its failures are ignored. */
    internal fun afterQuiet(work: () -> Unit) { exec.execute { try { work() } catch (e: Throwable) {} } }

    private fun layoutLocked(s: OfficeSession, options: OfficeOptions, cancel: CancelFlag?): Result {
        if (!available) return Result(null, "file.office.missing", false)
        if (cancel?.isCancelled == true) return Result(null, null, true)
        if (s.disposed) return Result(null, null, true)
        val outDir = File(s.workDir, "out${s.nextLayout()}")
        // mkdirs is false when the directory already exists, so a reused number fails instead of
        // overwriting.
        if (!outDir.mkdirs()) return Result(null, "file.office.failed", false)
        if (s.spreadsheet || options.turn != PageTurn.Auto) {
            val (r, retry) = macroLocked(s, options, outDir, cancel)
            // A non-default job keeps the macro's result, even a failed one, since the plain
            // conversion takes no options.
            if (!retry || !options.isDefault) return r
            Log.info("office: ${s.name}: laying it out by the plain road instead")
        }
        return convertLocked(s, outDir, cancel)
    }

    /** Write to the real output path, retrying on transient failure. */
    private fun convertLocked(s: OfficeSession, outDir: File, cancel: CancelFlag?): Result {
        val begin = SystemClock.elapsedRealtime()
        val pdf = File(outDir, "document.pdf")
        for (attempt in 1..3) {
            // Failed falls through with Done, so a PDF written before the process ended still
            // counts.
            when (run(OfficeService.MODE_PLAIN, plainArgs(s.input, pdf), cancel).outcome) {
                Outcome.Canceled -> return Result(null, null, true)
                Outcome.TimedOut -> { Log.warn("office: ${s.name}: no result in ${LIMIT_MS / 1000} s - stopped"); return Result(null, "file.office.slow", false) }
                else -> {}
            }
            if (made(pdf)) {
                Log.info("office: ${s.name} -> PDF in ${SystemClock.elapsedRealtime() - begin} ms (attempt $attempt)")
                // A successful plain conversion also marks the profile warm, so later macro jobs
                // skip the warm-up.
                if (!warm) runCatching { warmMark.writeText(System.currentTimeMillis().toString()) }
                return Result(pdf, null, false)
            }
            Log.info("office: ${s.name}: attempt $attempt made no PDF")
        }
        return Result(null, "file.office.failed", false)
    }

    /** One laying-out through the layout macro, up to three attempts.  The
     *  flag says whether a default-option job may still be tried by the plain
     *  conversion instead.
     *  **Caller holds [exec].** */
    private fun macroLocked(s: OfficeSession, options: OfficeOptions, outDir: File, cancel: CancelFlag?): Pair<Result, Boolean> {
        // A failed warm-up still lets a default-option job try the plain conversion.
        if (!warmLocked()) return Result(null, "file.office.failed", false) to true
        val mail = OfficeLayout.mailDir(profileDir)
        val order = UUID.randomUUID().toString().replace("-", "")
        val pdf = File(outDir, "document.pdf")
        val answer = File(mail, "result.txt")
        try {
            OfficeLayout.install(profileDir); mail.mkdirs()
            File(mail, "job.txt").writeText(OfficeLayout.jobText(order, s.input, pdf, answer, options))
        } catch (e: Throwable) {
            Log.warn("office: layout set-up: ${e.message}")
            return Result(null, "file.office.failed", false) to true
        }
        try {
            val begin = SystemClock.elapsedRealtime()
            var attempt = 0
            // This runs attempts 1, 2 and 3.
            while (++attempt < 4) {
                // Stale files are cleared first, so a leftover answer or PDF from an earlier
                // attempt is never taken for this one.
                answer.delete(); pdf.delete()
                // The macro run takes no arguments; its job comes from job.txt in the mail
                // directory.
                when (run(OfficeService.MODE_MACRO, Bundle(), cancel).outcome) {
                    Outcome.Canceled -> return Result(null, null, true) to false
                    Outcome.TimedOut -> { Log.warn("office: ${s.name}: no layout in ${LIMIT_MS / 1000} s - stopped"); return Result(null, "file.office.slow", false) to false }
                    else -> {}
                }
                // A missing or unreadable answer gives a null parsed result, which falls through
                // to another attempt.
                val parsed = runCatching { answer.readText() }.getOrNull()?.let { OfficeLayout.parseResult(it, order) }
                val info = parsed?.info
                if (info == null && parsed?.error != null) {
                    // The macro answered and refused the job; log why.
                    Log.warn("office: ${s.name}: layout refused: ${parsed.error}")
                    return Result(null, if (options.isDefault) "file.office.failed" else "file.office.layout", false) to true
                }
                // Zero pages is a final answer and is not tried again. The info is returned with
                // the error.
                if (info != null && info.pages == 0) {
                    Log.info("office: ${s.name}: nothing to print (${options.key})")
                    return Result(null, "file.office.empty", false, info) to false
                }
                // Info with no PDF falls through to another attempt.
                if (info != null && made(pdf)) {
                    Log.info("office: ${s.name} -> PDF (${info.kind}, ${info.pages} page(s), ${options.key}) in ${SystemClock.elapsedRealtime() - begin} ms (attempt $attempt)")
                    return Result(pdf, null, false, info) to false
                }
                Log.info("office: ${s.name}: layout attempt $attempt made no PDF")
            }
            // Three attempts without a PDF still allow a default-option job to go through the
            // plain conversion.
            return Result(null, if (options.isDefault) "file.office.failed" else "file.office.layout", false) to true
        } finally { answer.delete() }
    }
}
