/*
 * Connects Android's print framework to the printer, covering printer discovery, printer state and
 * print jobs. A discovery Session fills the shared `known` map from three sources in turn: the
 * saved printer, a subnet scan and the cloud list. It then publishes PrinterInfo entries built
 * from that map, and state tracking re-polls one printer every 3 s. onPrintJobQueued copies the
 * document to a cache PDF and hands it to Driver.enqueue. It mirrors progress every 500 ms and
 * settles the framework job from the result. Every framework PrintJob and session call is made on
 * the Main dispatcher.
 */
package com.calvetor.np2900w.app

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.BoardProbe
import com.calvetor.np2900w.core.DiscoveredNames
import com.calvetor.np2900w.core.JobDoc
import com.calvetor.np2900w.core.JobOutcome
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.MachineFault
import com.calvetor.np2900w.core.MachineState
import com.calvetor.np2900w.core.PageOrder
import com.calvetor.np2900w.core.PrinterName
import com.calvetor.np2900w.core.RemoteBook
import com.calvetor.np2900w.core.RemotePrinter
import com.calvetor.np2900w.core.Severity
import com.calvetor.np2900w.core.SubnetScanner
import com.calvetor.np2900w.ui.L10n
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bridge between Android's print framework and the printer: printer
 * discovery, printer state tracking and print jobs.
 */
class NpPrintService : PrintService() {

    /**
     * BoardInfo per serial, written by discovery and tracking coroutines and read on the main
     * thread by job queueing, validation and offlineName, hence a concurrent map. Nothing here
     * removes entries, so they outlive the session that found them.
     */
    private val known = java.util.concurrent.ConcurrentHashMap<String, BoardInfo>()

    override fun onCreate() {
        super.onCreate()
        // Driver.init must run before L10n.init, because the language is read from
        // Driver.settings.
        Driver.init(this)
        L10n.init(Driver.settings.language)
    }

    /**
     * Each session is new, but all sessions share the service's `known` map.
     */
    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession = Session()

    override fun onPrintJobQueued(job: PrintJob) {
        if (!job.isQueued) return
        val info = job.info
        // The printer id's localId is the serial, because printerInfo builds ids from
        // BoardInfo.serial; it is empty when the job has no printer.
        val serial = info.printerId?.localId.orEmpty()
        val label = info.label.toString().ifEmpty { "document" }
        // The system-assigned id, so a later onRequestCancelPrintJob can find
        // this job.
        val rec = JobRecord(job.id.toString(), label)

        // Without a document descriptor the job fails at once and nothing is enqueued.
        val data = job.document.data ?: run { job.fail("no document data"); return }
        // A refused job closes the descriptor itself, since no copy coroutine will own it.
        if (AppUpdater.blocking) {
            // refuse jobs while an app update is required
            val v = AppUpdater.ui.value.newest
            // With newest "2.1" the log ends in " (v2.1)"; an empty version leaves the suffix off.
            Log.info("job ${rec.id}: refused - the app must be updated first" +
                if (v.isNotEmpty()) " (v$v)" else "")
            job.fail(L10n.t("update.required.job"))
            runCatching { data.close() }
            return
        }
        // The job is started before the printer switch and the copy, so a later cancel finds it
        // running.
        job.start()
        // switch to the printer chosen in the print dialog
        if (serial.isNotEmpty() && serial != Driver.settings.printerSerial) {
            // A discovered BoardInfo is preferred; otherwise Driver.use gets only the serial and
            // empty strings.
            val chosen = known[serial]
            if (chosen != null) Driver.choose(chosen) else Driver.use(serial, "", "", null)
        }
        Driver.scope.launch {
            // toUInt keeps the name free of a minus sign, e.g. hash -1 becomes 4294967295.
            val dst = java.io.File(cacheDir, "job-${rec.id.hashCode().toUInt()}.pdf")
            try {
                // The copy runs on IO, and data.use closes the descriptor whether or not it
                // succeeds.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    data.use { d ->
                        FileInputStream(d.fileDescriptor).use { i ->
                            FileOutputStream(dst).use { o -> i.copyTo(o) }
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.error("job ${rec.id}: could not read the document", e)
                // report the failure unless the job has already settled
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // This is checked on Main so that a job already cancelled by
                    // onRequestCancelPrintJob is not failed as well.
                    if (!job.isCancelled && !job.isCompleted && !job.isFailed)
                        job.fail(e.message ?: "no document")
                }
                return@launch
            }
            // If cancelled during the copy, the PDF is deleted and the job never reaches the
            // Driver.
            if (kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { job.isCancelled }) {
                dst.delete(); return@launch
            }

            // The last status text pushed, so the poll loop only touches the system and the
            // notification when the text changes.
            var lastShown = ""
            // Copies are clamped to 1..PageOrder.MAX_COPIES, so a request of 0 prints once. The
            // callback receives the Driver's final result.
            Driver.enqueue(rec, JobDoc(
                kind = JobDoc.PDF,
                files = listOf(dst.path),
                copies = info.copies.coerceIn(1, PageOrder.MAX_COPIES))) { result ->
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // A job that is cancelled, completed or failed is left as it is.
                    if (job.isCancelled || job.isCompleted || job.isFailed) {
                        // already settled; nothing to do
                    } else when (result.outcome) {
                        // Any other outcome fails with the text for rec.messageKey, or
                        // "job.failed" when that is empty. The result message is appended after a
                        // dash unless the key is "job.damaged".
                        JobOutcome.Printed -> job.complete()
                        JobOutcome.Canceled -> job.cancel()
                        else -> job.fail(L10n.t(rec.messageKey.ifEmpty { "job.failed" }) +
                            if (result.message.isNotEmpty() && rec.messageKey != "job.damaged")
                                " – ${result.message}" else "")
                    }
                }
                // The notifier is told of every result, even for a job that had already settled.
                Notifier.finished(rec, result)
            }
            // Show this app's own status screen on top of the print UI.
            launch { maybeOpenStatus() }
            // Mirror the job's progress into the system job status and the
            // notification.
            launch {
                // The loop ends when the record reaches a terminal state or the scope is
                // cancelled.
                while (isActive && !rec.isTerminal) {
                    statusText(rec).let { text ->
                        if (text != lastShown) {
                            // This is updated before the Main hop, so the same text is never
                            // posted twice.
                            lastShown = text
                            kotlinx.coroutines.withContext(
                                kotlinx.coroutines.Dispatchers.Main) {
                                if (!job.isCancelled && !job.isCompleted &&
                                    !job.isFailed) {
                                    // Status and progress are only set on unsettled jobs.
                                    job.setStatus(text)
                                    // For 3 of 8 pages the progress is 0.375, and the clamp caps
                                    // an overcount at 1. pages of 0 skips the update and avoids
                                    // dividing by zero.
                                    if (rec.pages > 0) job.setProgress(
                                        (rec.pagesPrinted.toFloat() / rec.pages)
                                            .coerceIn(0f, 1f))
                                }
                            }
                            // The notification is refreshed only when the status text changes.
                            Notifier.progress(rec)
                        }
                    }
                    kotlinx.coroutines.delay(500)
                }
            }
        }
    }

    /** Open the status screen above a running print job, a moment after it
     *  starts. Needs the "display over other apps" grant. */
    private suspend fun maybeOpenStatus() {
        // Both the opt-in setting and the overlay grant are required; without either nothing
        // opens.
        if (!Driver.settings.openOnPrint) return
        if (!android.provider.Settings.canDrawOverlays(this)) return
        kotlinx.coroutines.delay(700)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            // A failure to start the activity is logged rather than thrown.
            try { startActivity(Notifier.statusIntent(true)) }
            catch (e: Throwable) { Log.warn("open status: ${e.message}") }
        }
    }

    /** The framework cancelled this job. A job that is still running is
     *  stopped by the Driver; anything else is cancelled right here. */
    override fun onRequestCancelPrintJob(job: PrintJob) {
        // This equals the id given to the JobRecord in onPrintJobQueued.
        val rid = job.id.toString()
        // For a live record the Driver cancels off the main thread, and the enqueue callback
        // settles the framework job. Otherwise, for example while the copy is running, the job is
        // cancelled here and the copy coroutine then deletes its file.
        if (Driver.jobs.value.any { it.id == rid && !it.isTerminal }) {
            Driver.io { Driver.cancel(rid) }
        } else job.cancel()
    }

    /** What the system's progress screen says while the job runs. */
    private fun statusText(r: JobRecord): String = when (r.state) {
        // A held job shows the record's own message first.
        JobState.Held -> r.message.ifEmpty { L10n.t("job.held") }
        JobState.Rendering -> L10n.t("job.rendering")
        // A queued job shows its message key when one is set.
        JobState.Queued -> if (r.messageKey.isNotEmpty()) L10n.t(r.messageKey)
                           else L10n.t("job.queued")
        // With a known page count this shows progress from pagesPrinted and pages; otherwise it
        // shows plain printing text.
        JobState.Sending, JobState.Printing ->
            if (r.pages > 0) L10n.f("status.pages", r.pagesPrinted, r.pages)
            else L10n.t("job.printing")
        else -> L10n.t(r.messageKey.ifEmpty { "job.failed" })
    }

    /** The name shown for a printer that does not answer. */
    private fun offlineName(serial: String, many: Boolean): String {
        // The host comes from `known`, else from the saved host when the serial matches the saved
        // one ignoring case, else it is empty.
        val host = known[serial]?.host
            ?: Driver.settings.printerHost.takeIf { serial.equals(Driver.settings.printerSerial, ignoreCase = true) }
            .orEmpty()
        return PrinterName.wifi(host, many)
    }

    // A4 is the default paper size.
    private fun capabilities(id: PrinterId): PrinterCapabilitiesInfo {
        return PrinterCapabilitiesInfo.Builder(id).apply {
            addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
            addMediaSize(PrintAttributes.MediaSize.ISO_A5, false)
            addMediaSize(PrintAttributes.MediaSize.ISO_A6, false)
            addMediaSize(PrintAttributes.MediaSize.ISO_B5, false)
            addMediaSize(PrintAttributes.MediaSize.JIS_B5, false)
            addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
            addResolution(PrintAttributes.Resolution("600", "600 dpi", 600, 600), true)
            setColorModes(
                PrintAttributes.COLOR_MODE_MONOCHROME,
                PrintAttributes.COLOR_MODE_MONOCHROME,
            )
            setDuplexModes(
                PrintAttributes.DUPLEX_MODE_NONE,
                PrintAttributes.DUPLEX_MODE_NONE,
            )
            setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        }.build()
    }

    /**
     * One discovery session, which owns the scan job and one tracking job per tracked printer. All
     * of them are cancelled in onDestroy.
     */
    inner class Session : PrinterDiscoverySession() {
        private var scan: Job? = null
        private val tracking = java.util.concurrent.ConcurrentHashMap<PrinterId, Job>()
        /** Serials found in this session; decides which printers are
         *  published together. */
        private val names = DiscoveredNames()

        /**
         * Passed to PrinterName.wifi so that names depend on how many printers this session has
         * found.
         */
        fun many(): Boolean = names.many

        override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
            // Restarting discovery cancels any scan still running.
            scan?.cancel()
            scan = Driver.scope.launch {
                // First the saved printer, if it answers with the saved serial.
                val s = Driver.settings
                // The saved printer is added only if the probe answers with a serial equal to the
                // saved serial in upper case.
                if (s.hasPrinter && s.printerIp.isNotEmpty()) {
                    BoardProbe.probe(s.printerIp, 2000)
                        ?.takeIf { it.serial == s.printerSerial.uppercase() }
                        ?.let { add(it) }
                }
                // Then every local scan target.
                SubnetScanner.scan(Driver.scanTargets(), { b -> add(b) })
                // Then the cloud printers that were not found locally.
                RemoteBook.all().forEach { p ->
                    if (p.serial.length == 12 && known[p.serial]?.viaRemote != false)
                        // Only 12-character serials are added, and only when the serial is unknown
                        // or was itself found via the cloud: a null viaRemote also passes `!=
                        // false`. A printer already found locally is therefore not replaced by its
                        // cloud entry.
                        add(cloudBoard(p))
                }
            }
        }

        /** The cloud's record of a printer, or a placeholder when it has none. */
        suspend fun cloudBoard(p: RemotePrinter): BoardInfo =
            Driver.remote.look(p).info ?: BoardInfo(
                serial = p.serial, name = p.name, viaRemote = true)

        /**
         * The board is stored first, and `names` then decides which serials to publish. Serials
         * with no `known` entry are dropped, and publishing is skipped once the session is
         * destroyed.
         */
        private fun add(b: BoardInfo) {
            known[b.serial] = b
            val serials = names.found(b.serial)
            Driver.scope.launch(Dispatchers.Main) {
                if (isDestroyed) return@launch
                // Publish every printer the discovery bookkeeping asks for.
                addPrinters(serials.mapNotNull { known[it] }.map { printerInfo(it, false) })
            }
        }

        /**
         * Only the scan stops; printer state tracking keeps running.
         */
        override fun onStopPrinterDiscovery() { scan?.cancel(); scan = null }

        /**
         * Ids with no `known` entry are ignored.
         */
        override fun onValidatePrinters(printerIds: List<PrinterId>) {
            // Re-publish every known printer the framework asks about.
            for (id in printerIds) known[id.localId]?.let { b ->
                Driver.scope.launch(Dispatchers.Main) {
                    if (!isDestroyed) addPrinters(listOf(printerInfo(b, false)))
                }
            }
        }

        override fun onStartPrinterStateTracking(printerId: PrinterId) {
            // Poll the tracked printer every 3 s.
            tracking.remove(printerId)?.cancel()
            tracking[printerId] = Driver.scope.launch {
                while (isActive) {
                    // Local probe first (only if the answer carries the same
                    // serial), then the cloud, then the saved printer.
                    val want = printerId.localId
                    // First a direct probe, used only when the printer is local with a non-empty
                    // IP and answers with the same serial. Next comes the cloud record if it
                    // speaks NPL, then Driver.resolve for the saved printer. If all yield null, an
                    // offline entry is published.
                    val live = known[want]?.takeUnless { it.viaRemote }
                        ?.ip?.takeIf { it.isNotEmpty() }?.let { ip ->
                            BoardProbe.probe(ip, 2000)?.takeIf { it.serial == want }
                        }
                        ?: RemoteBook.bySerial(want)?.let { p ->
                            cloudBoard(p).takeIf { it.speaksNpl }
                        }
                        ?: if (want == Driver.settings.printerSerial) Driver.resolve() else null
                    // A live answer refreshes `known` under its own serial.
                    live?.let { known[it.serial] = it }
                    withContext(Dispatchers.Main) {
                        if (isDestroyed) return@withContext
                        // Tracked printers are published with capabilities, unlike discovery
                        // entries.
                        if (live != null) addPrinters(listOf(printerInfo(live, true)))
                        else addPrinters(listOf(
                            PrinterInfo.Builder(printerId, offlineName(printerId.localId, many()),
                                PrinterInfo.STATUS_UNAVAILABLE)
                                .setDescription(L10n.t("state.offline")).build()))
                    }
                    // The delay follows each publish, so the first state is sent at once.
                    kotlinx.coroutines.delay(3_000)
                }
            }
        }

        override fun onStopPrinterStateTracking(printerId: PrinterId) {
            tracking.remove(printerId)?.cancel()
        }

        override fun onDestroy() {
            scan?.cancel()
            tracking.values.forEach { it.cancel() }; tracking.clear()
        }

        /** Build the PrinterInfo for the system print screens: name, status
         *  from the printer's own state, a description with host or cloud
         *  name, and optionally the capabilities. */
        private fun printerInfo(b: BoardInfo, withCaps: Boolean): PrinterInfo {
            // The id's localId is the serial, which the rest of the service looks up in `known`.
            val pid = generatePrinterId(b.serial)
            val m = MachineState.from(b)
            // Checked in order: no NPL means unavailable, a NoModel fault means unavailable, Ok
            // severity means idle, and anything else means busy.
            val st = when {
                !b.speaksNpl -> PrinterInfo.STATUS_UNAVAILABLE
                m.fault == MachineFault.NoModel -> PrinterInfo.STATUS_UNAVAILABLE
                m.severity == Severity.Ok -> PrinterInfo.STATUS_IDLE
                else -> PrinterInfo.STATUS_BUSY
            }
            // For example, "np-12.local" becomes "NP-12".
            val rawHost = b.host.removeSuffix(".local").uppercase()
            // Cloud entries use the directory's name for the serial and show the state, or offline
            // text when the board does not speak NPL.
            val entry = if (b.viaRemote) {
                val nick = Driver.directory.nameOf(b.serial, if (b.speaksNpl) b else null)
                PrinterInfo.Builder(pid, PrinterName.cloud(nick), st)
                    .setDescription("$nick · Acme Remote · " +
                        if (b.speaksNpl) L10n.state(m) else L10n.t("state.offline"))
            } else {
                // Local entries show host and IP, with the old-firmware text in place of the state
                // when the board does not speak NPL.
                PrinterInfo.Builder(pid, PrinterName.wifi(b.host, many()), st)
                    .setDescription("$rawHost · ${b.ip} · " +
                        if (b.speaksNpl) L10n.state(m) else L10n.t("job.oldfirmware"))
            }
            if (withCaps) entry.setCapabilities(capabilities(pid))
            return entry.build()
        }
    }
}
