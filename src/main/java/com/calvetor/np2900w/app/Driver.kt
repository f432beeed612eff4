package com.calvetor.np2900w.app

import com.calvetor.np2900w.BuildConfig
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.BoardProbe
import com.calvetor.np2900w.core.CopiesSource
import com.calvetor.np2900w.core.DuplexSource
import com.calvetor.np2900w.core.Forget
import com.calvetor.np2900w.core.Intake
import com.calvetor.np2900w.core.JobDoc
import com.calvetor.np2900w.core.JobOutcome
import com.calvetor.np2900w.core.JobPrintOptions
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobResult
import com.calvetor.np2900w.core.JobRules
import com.calvetor.np2900w.core.JobRunner
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.JobStore
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.MachineState
import com.calvetor.np2900w.core.Net
import com.calvetor.np2900w.core.NoticeCenter
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplQueueItem
import com.calvetor.np2900w.core.NplSetResult
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.OtaRestartWatch
import com.calvetor.np2900w.core.PageSource
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.PagesSource
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PlacementSettings
import com.calvetor.np2900w.core.PrinterBook
import com.calvetor.np2900w.core.PrinterDirectory
import com.calvetor.np2900w.core.PrinterRestarts
import com.calvetor.np2900w.core.RelayDoors
import com.calvetor.np2900w.core.RemoteBook
import com.calvetor.np2900w.core.RemoteHealth
import com.calvetor.np2900w.core.RemoteLooks
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.core.RemotePrinter
import com.calvetor.np2900w.core.RemoteWire
import com.calvetor.np2900w.core.SubnetScanner
import com.calvetor.np2900w.core.TcpNplLink
import com.calvetor.np2900w.office.OfficeConverter

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

object Driver {

    lateinit var ctx: Context
        private set
    lateinit var settings: Settings
        private set
    lateinit var logFile: File
        private set
    /** Single app-wide scope for housekeeping, the board poller and the print lanes. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Any throwable from block is logged under "io" and swallowed, so the caller never sees it.
     */
    fun io(block: () -> Unit) { scope.launch(Dispatchers.IO) { runCatching(block).onFailure { e -> Log.error("io", e) } } }

    private val _board = MutableStateFlow<BoardInfo?>(null)
    private val _state = MutableStateFlow(MachineState.offline)
    private val _jobs = MutableStateFlow<List<JobRecord>>(emptyList())
    private val _rev = MutableStateFlow(0L)
    val board: StateFlow<BoardInfo?> = _board
    val state: StateFlow<MachineState> = _state
    val jobs: StateFlow<List<JobRecord>> = _jobs
    val rev: StateFlow<Long> = _rev
    private val _logLines = MutableSharedFlow<String>(extraBufferCapacity = 256)
    val logLines: SharedFlow<String> = _logLines

    /** The name this phone goes by on the remote wire. */
    val remoteName: String get() = RemoteWire.deviceName(userName)

    /**
     * Read once, on first use, so ctx must be set by then. Falls back to the model name and is cut
     * to 60 characters.
     */
    val userName: String by lazy {
        val dev = runCatching {
            android.provider.Settings.Global.getString(ctx.contentResolver, "device_name")
        }.getOrNull()
        (dev?.takeIf { it.isNotBlank() } ?: Build.MODEL).take(60)
    }
    lateinit var book: PrinterBook
        private set
    lateinit var directory: PrinterDirectory
        private set
    /** Notices name a printer the way the directory does, once it exists. */
    val notices = NoticeCenter { sn -> if (::directory.isInitialized) directory.nameOf(sn) else sn }
    /** Serials the user is watching, read by the notice center. */
    @Volatile var watching: Set<String> = emptySet()
    /** Bumped whenever the printer directory or the remote printers change. */
    private val _dirRev = MutableStateFlow(0L)
    val dirRev: StateFlow<Long> = _dirRev

    lateinit var remote: RemoteLooks
        private set

    /** Where this phone keeps a document while printing it. */
    private lateinit var jobDir: File
    /** The saved jobs' registry. */
    private lateinit var store: JobStore
    private val ota = OtaRestartWatch()
    /** The last saved signature of each record, so a record reaches the disk
     *  only when it changed. */
    private val persisted = ConcurrentHashMap<String, String>()
    /** Housekeeping and job submission serialize here. */
    private val jobLock = Any()

    /** How the phone builds a job - see [Intake]. */
    val intake = Intake()
    /** While the printer is reached through the relay, the LAN is retried at
     *  most once a minute unless forced. */
    @Volatile private var lanRetryAt = 0L
    @Volatile private var lastScan = 0L
    private val cm: ConnectivityManager get() = ctx.getSystemService(ConnectivityManager::class.java)!!

    fun init(c: Context) {
        // Later calls are ignored, so the first context wins.
        if (::ctx.isInitialized) return
        ctx = c.applicationContext
        OfficeConverter.init(ctx)
        settings = Settings(ctx)

        val logs = File(ctx.filesDir, "logs").also { it.mkdirs() }
        logFile = File(logs, "driver.log")
        // Past about 2 MB the log moves aside, and the live file starts empty.
        if (logFile.length() > 2_000_000) logFile.renameTo(File(logs, "driver.old.log"))
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        // Lines from all threads are appended under this object's monitor, the same one
        // startWatching uses. tryEmit never blocks: a line is lost when a listener falls 256 lines
        // behind.
        Log.sink = { level, msg ->
            val line = "${fmt.format(Date())} $level $msg"
            android.util.Log.println(
                if (level == 'E') android.util.Log.ERROR
                else if (level == 'W') android.util.Log.WARN else android.util.Log.INFO,
                "NP2900W", msg)
            synchronized(this) { runCatching { logFile.appendText(line + "\n") } }
            _logLines.tryEmit(line)
        }

        // Bind every new socket to the Wi-Fi network, when there is one.
        Net.socketFactory = { wifiNetwork()?.socketFactory?.createSocket() ?: Socket() }

        // Stale temp copies of received jobs.
        ctx.cacheDir.listFiles { f -> f.name.startsWith("job-") && f.name.endsWith(".pdf") }
            ?.forEach { it.delete() }

        jobDir = File(ctx.filesDir, "jobs").also { it.mkdirs() }
        store = JobStore(File(ctx.filesDir, "jobs.jsonl"))
        book = PrinterBook(PrinterBook.decode(settings.knownPrinters)) {
            settings.knownPrinters = PrinterBook.encode(it)
        }
        directory = PrinterDirectory(
            book,
            { ip -> BoardProbe.probe(ip, 2000) },
            // Scans the targets from scanTargets and hands each BoardInfo found to the directory.
            { found -> SubnetScanner.scan(scanTargets(), found) },
            { settings.printerSerial },
            scope,
        )
        // Every sighting feeds the restart judgement and the notice center.
        directory.seen = { b ->
            PrinterRestarts.observe(b.serial, b.uptimeSeconds)
            notices.onBoard(b)
        }
        directory.changed = { _dirRev.value = _dirRev.value + 1 }

        RemoteBook.file = File(ctx.filesDir, "remote.json")
        RelayDoors.cacheFile = File(ctx.filesDir, "relay_doors.json")
        RemoteNet.userAgent = "NP2900W-Android/${BuildConfig.VERSION_NAME}"
        RemoteHealth.netKind = { netKind() }
        remote = RemoteLooks({ RemoteKeys.mine(ctx) }, { remoteName })
        remote.changed = { _dirRev.value = _dirRev.value + 1 }
        RemoteBook.changed = { _dirRev.value = _dirRev.value + 1 }
        notices.changed = { _rev.value = _rev.value + 1 }
        notices.watching = { sn -> sn in watching }
        // Pruning runs before the first publish, so aged-out records never show.
        housekeep()
        publishJobs()
        // A firmware hold saved earlier applies again from the start.
        val fwSaved = settings.fwHeld
        // Serials are 12 characters here. A saved value of any other length restores no hold.
        if (fwSaved.length == 12) holdForFirmware(fwSaved, true)
        Log.info("start (${Build.MANUFACTURER} ${Build.MODEL}, " +
            "Android ${Build.VERSION.RELEASE}, printer=${settings.printerSerial})")

        AppUpdater.start()
    }

    /** The active Wi-Fi network, for binding sockets to it. */
    fun wifiNetwork(): Network? = cm.allNetworks.firstOrNull { n ->
        cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** What link the phone is on right now - wifi, ethernet, mobile, or "". */
    fun netKind(): String {
        val n = cm.activeNetwork ?: return ""
        val c = cm.getNetworkCapabilities(n) ?: return ""
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "wifi"
        }
    }

    /** Hosts to probe for the auto-finder: every address on the Wi-Fi link's
     *  IPv4 subnets, link-local ones left out. */
    fun scanTargets(): List<String> {
        val n = wifiNetwork() ?: return emptyList()
        val lp = cm.getLinkProperties(n) ?: return emptyList()
        return lp.linkAddresses
            .filter { it.address is Inet4Address && !SubnetScanner.isApipa(it.address.address) }
            .flatMap { SubnetScanner.candidates(it.address.address, it.prefixLength) }
    }

    /**
     * Find the current address of the printer with this serial: the known
     * address is probed first (the board must answer with this serial), and
     * only then is the subnet scanned.
     */
    suspend fun resolve(serial: String = settings.printerSerial): BoardInfo? {
        if (serial.isEmpty()) return null
        // Serials are compared uppercase from here on.
        val sn = serial.uppercase()
        // An empty directory address counts as none. Then comes the saved address, if this is the
        // selected printer, else the book's.
        val known = directory.net(sn)?.ip?.ifEmpty { null }
            ?: if (sn == settings.printerSerial.uppercase()) settings.printerIp
               else book.known(sn)?.ip ?: ""
        if (known.isNotEmpty()) {
            val b = BoardProbe.probe(known, 2000)
            // An address that now answers with another serial is not taken as the printer's. The
            // subnet scan decides instead.
            if (b != null && b.serial == sn) return remember(b)
            if (b != null) Log.warn("resolver: $known now answers as ${b.serial}, expected $sn - rescanning")
        }
        val found = SubnetScanner.scan(scanTargets()).firstOrNull { it.serial == sn }
        if (found == null) {
            Log.warn("resolver: serial $sn not on the network")
            return null
        }
        return remember(found)
    }

    private fun remember(b: BoardInfo): BoardInfo {
        // Settings are written only for the selected printer, and only when its address or host
        // changed.
        if (b.serial == settings.printerSerial && (b.ip != settings.printerIp || b.host != settings.printerHost)) {
            settings.printerIp = b.ip; settings.printerHost = b.host
            Log.info("resolver: ${b.serial} is at ${b.ip} (${b.host})")
        }
        book.remember(b.serial, b.ip, b.host, b.name)
        return b
    }

    /** Make a known printer the selected one. */
    fun choose(b: BoardInfo) = use(b.serial, b.ip, b.host, b)

    /** Select a printer by its stored serial and address. */
    fun use(serial: String, ip: String, host: String, b: BoardInfo?) {
        // Stored uppercase, so the uppercased comparisons elsewhere match.
        settings.printerSerial = serial.uppercase()
        settings.printerIp = ip
        settings.printerHost = host
        Log.info("printer: using $serial ($host, $ip)")
        book.remember(serial, ip, host, b?.name)
        ota.reset()
        publish(b)
        jobChanged()
        // With no board given, a forced refresh probes and scans at once. Any failure from the
        // refresh is swallowed, never thrown to the caller.
        if (b == null) scope.launch { runCatching { refresh(true) } }
    }

    /** Forget the selected printer; its unfinished jobs are canceled. */
    fun forget() {
        Log.info("printer forgotten: ${settings.printerSerial}")
        Forget.apply(settings, store.all()) { cancel(it) }
        ota.reset()
        publish(null)
    }

    fun publish(b: BoardInfo?) {
        _board.value = b
        // With no printer set up the state is Offline whatever b holds. Otherwise ota judges it.
        _state.value = if (!settings.hasPrinter) MachineState.offline
                       else ota.publish(b)
        // A printer seen on the LAN goes into the directory; one heard through
        // the relay is remembered without an address.
        if (b != null && ::directory.isInitialized) {
            if (!b.viaRemote) directory.found(b)
            else book.remember(b.serial, "", "", b.name.ifEmpty { null })
        }
        FwManager.noteState()
    }

    /** Look at the printer and publish what is true. */
    suspend fun refresh(force: Boolean = false) {
        if (!settings.hasPrinter) { publish(null); return }
        val remotePrinter = RemoteBook.bySerial(settings.printerSerial)
        val now = System.currentTimeMillis()
        var b: BoardInfo? = null
        // The LAN is probed when there is no relay entry, when forced, or once lanRetryAt has
        // passed. lanRetryAt is 0 after a LAN success or with no relay entry. Example: with the 3
        // s poller and a printer reachable only by relay, the LAN is probed about once in 20
        // polls.
        if (remotePrinter == null || force || now >= lanRetryAt) {
            b = settings.printerIp.takeIf { it.isNotEmpty() }?.let { BoardProbe.probe(it, 2000) }
            // A board at the saved address with another serial counts as not found. The comparison
            // ignores case.
            if (b != null && !b.serial.equals(settings.printerSerial, true)) b = null
            // The subnet scan runs at most every 15 s unless forced, so about one poll in five
            // with the 3 s poller.
            if (b == null && (force || now - lastScan > 15_000L)) {
                lastScan = now
                b = resolve()
            }
            lanRetryAt = if (b == null && remotePrinter != null) now + 60_000 else 0L
        }
        if (b == null && remotePrinter != null) {
            b = remote.look(remotePrinter).info
        }
        publish(b)
    }

    /** Looks at the printer again; a failure is ignored. */
    suspend fun refreshStatus() { runCatching { refresh() } }

    /** A forced look, the saved address probed and the subnet scanned at once; a failure is
     *  ignored. */
    suspend fun scanSilent() { runCatching { refresh(true) } }

    /** The selected printer is reached only through the relay. */
    fun cloudOnly() = settings.hasPrinter && (_board.value?.viaRemote ?: (RemoteBook.bySerial(settings.printerSerial) != null))

    // ---- printer poller --------------------------------------------------

    private var watchers = 0
    private var poller: Job? = null

    /** Counted: the poller runs while at least one screen watches. */
    fun startWatching() = synchronized(this) {
        watchers += 1
        // Later watchers only add to the count. The running poller is shared.
        if (poller?.isActive == true) return@synchronized
        poller = scope.launch { watchLoop() }
    }

    /** Refreshes every 3 s; while the selected printer is reached only through the relay, its
     *  remote state is watched as well. */
    private suspend fun CoroutineScope.watchLoop() {
        var job: Job? = null
        var watchKey = ""
        try {
            while (isActive) {
                // A failed refresh is ignored; watching goes on.
                runCatching { refresh() }
                // Outside cloud-only mode nothing is watched.
                val printer = if (cloudOnly()) {
                    RemoteBook.bySerial(settings.printerSerial)
                } else {
                    null
                }
                if (printer == null) {
                    job?.cancel()
                    job = null
                    watchKey = ""
                } else if (job == null || !job.isActive || watchKey != printer.id) {
                    job?.cancel()
                    watchKey = printer.id
                    // Errors and suspension come straight from remote.watch.
                    job = launch { remote.watch(printer) }
                }
                delay(3_000)
            }
        } finally {
            // Stops the watcher however the loop exits.
            job?.cancel()
        }
    }

    fun stopWatching() = synchronized(this) {
        // Extra stop calls clamp the count at 0 and never make it negative.
        if (--watchers <= 0) { watchers = 0; poller?.cancel(); poller = null }
    }

    // ---- jobs ------------------------------------------------------------

    /** The parts of a record whose change must reach the disk. */
    private fun sig(r: JobRecord) = "${r.state}|${r.messageKey}|${r.message}|${r.pages}|${r.pagesPrinted}|${r.doc?.files?.size}"

    /** A record changed: save what differs and republish. */
    fun jobChanged() {
        _rev.value++
        _jobs.value.forEach { r -> val s = sig(r); if (persisted[r.id] != s) { persisted[r.id] = s; store.update(r) } }
        notices.onJobs(_jobs.value)
    }

    private fun publishJobs() {
        _jobs.value = store.all()
        // Signatures of pruned records are dropped, so the map does not grow.
        persisted.keys.retainAll(_jobs.value.map { it.id }.toSet())
        _jobs.value.forEach { persisted[it.id] = sig(it) }
        notices.onJobs(_jobs.value)
        _rev.value++
    }

    /** Age out old records and delete every file no record needs. */
    private fun housekeep() {
      synchronized(jobLock) {
        runCatching {
            store.prune().forEach { r -> r.doc?.files?.forEach { File(it).delete() } }
            val keep = store.all().flatMap { it.doc?.files ?: emptyList() }
                .map { File(it).canonicalPath }.toSet()
            // Bottom-up, so files come before their folder. A folder emptied in this pass is
            // removed in the same pass.
            jobDir.walkBottomUp().filter { it != jobDir }.forEach { f ->
                if (f.isFile && f.canonicalPath !in keep) f.delete()
                else if (f.isDirectory && f.listFiles().isNullOrEmpty()) f.delete()
            }
        }.onFailure { Log.warn("housekeeping: ${it.message}") }
      }
    }

    /** Move (or with [copy], copy) a job's files into its own folder under
     *  [jobDir]; files already there stay where they are unless copying. */
    @Throws(IOException::class)
    private fun keep(id: String, d: JobDoc, copy: Boolean = false): JobDoc {
        // Folder name: the id kept to letters, digits and '-', at most 40 characters, "job" if
        // nothing is left, then a millisecond stamp. Example: "a/b c" gives "abc-<millis>". The
        // folder is made even when no file moves into it, and housekeeping removes it once empty.
        val dir = File(jobDir, id.filter { it.isLetterOrDigit() || it == '-' }
            .take(40).ifEmpty { "job" } + "-" + System.currentTimeMillis())
            .also { it.mkdirs() }
        val files = d.files.mapIndexed { i, f ->
            val src = File(f)
            // A file anywhere under jobDir stays where it is, unless copying.
            val inMine = !copy && src.parentFile?.canonicalPath?.startsWith(jobDir.canonicalPath) == true
            if (inMine) f
            else File(dir, "d$i-" + src.name.takeLast(40)).also { dst ->
                if (copy) src.copyTo(dst, overwrite = true)
                else if (!src.renameTo(dst)) { src.copyTo(dst, overwrite = true); src.delete() }
            }.path
        }
        return d.copy(files = files)
    }

    fun open(doc: JobDoc): PageSource {
        // An unknown paper key gives null. Images then fall back to A4, while PDFs get null.
        val paper = doc.paper?.let { key -> Paper.entries.find { it.key == key } }
        val turn = PageTurn.parse(doc.turn)
        var src: PageSource = if (doc.kind == JobDoc.PDF) AndroidPdfSource(File(doc.files[0]), paper, turn)
            else AndroidImageSource(doc.files.map { File(it) }, paper ?: Paper.A4, turn)
        // A page selection that covers every page needs no wrapper.
        doc.pages?.takeIf { it.size != src.pageCount }?.let { src = PagesSource(src, it) }
        // Copies wrap the page selection, so each copy repeats only the selected pages.
        if (doc.copies > 1) src = CopiesSource(src, doc.copies)
        // A 2-sided job sends its fronts first, then its backs.
        if (doc.duplex || doc.options?.duplex == true) src = DuplexSource(src)
        return src
    }

    private class Work(val rec: JobRecord, val done: suspend (JobResult) -> Unit)

    /** The printer a job prints to: the one it was sent to, else the selected one. */
    private fun serialOf(r: JobRecord): String = (r.printerSerial.ifEmpty { settings.printerSerial }).uppercase()

    // ---- The print pipeline ----------------------------------------------
    //
    // Each printer has its own lane: a queue worked off one job at a time.

    private class Lane(val key: String) { val queue = Channel<Work>(Channel.UNLIMITED) }
    private val lanes = HashMap<String, Lane>()
    /** Intake order, for the queue positions shown on the printer. */
    private val order = LinkedHashMap<String, JobRecord>()

    /** Printers whose intake is paused, counted so several holders can pause one. */
    private val pausedPrinters = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Keys are stored uppercase, so callers must pass an uppercase serial.
     */
    internal fun intakePaused(serial: String) = (pausedPrinters[serial]?.get() ?: 0) > 0
    fun pauseIntake(serial: String) { pausedPrinters.getOrPut(serial.uppercase()) { AtomicInteger() }.incrementAndGet() }
    /**
     * Never goes below zero, and entries at zero stay in the map.
     */
    fun resumeIntake(serial: String) { pausedPrinters[serial.uppercase()]?.updateAndGet { if (it > 0) it - 1 else 0 } }

    private val keepLock = Any()
    private var pendingWork = 0
    /** Keeps the print keeper running while any work is pending, across lanes. */
    internal fun workAdded() { synchronized(keepLock) { if (pendingWork++ == 0) PrintKeeper.start(ctx) } }
    internal fun workDone() { synchronized(keepLock) { if (--pendingWork == 0) PrintKeeper.stop() } }

    /** Give a job a place in its printer's lane. */
    private fun dispatch(work: Work) {
        // Jobs with an empty serial all share the lane keyed "".
        val key = work.rec.printerSerial.uppercase()
        // Re-offered work moves to the end of the order.
        synchronized(order) { order.remove(work.rec.id); order[work.rec.id] = work.rec }
        val lane = synchronized(lanes) {
            lanes[key] ?: Lane(key).also { l ->
                scope.launch { dispatchLane(l) }
                lanes[key] = l
            }
        }
        lane.queue.trySend(work)
    }

    private suspend fun dispatchLane(lane: Lane) {
        for (work in lane.queue) {
            // True while this work's busy count is given up, so the finally block skips workDone
            // and the count drops only once.
            var counted = false
            try {
                // Wait while this work is still current and intake is closed,
                // paused for its printer, or held for the firmware. While held
                // for the firmware the work gives up its busy count once and
                // takes it back before it runs.
                while (true) {
                    if (works[work.rec.id] !== work) break
                    val serial = serialOf(work.rec)
                    val heldForFirmware = heldForFirmware(serial)
                    if (intake.open && !intakePaused(serial) && !heldForFirmware) break
                    if (heldForFirmware && !counted) {
                        counted = true
                        workDone()
                    }
                    // The conditions are polled every 200 ms rather than awaited.
                    delay(200)
                }
                if (counted) {
                    counted = false
                    workAdded()
                }
                runOne(work)
            } finally {
                // Drop the ticket mapping only once the record is terminal or
                // already cancelled and forgotten.
                synchronized(order) {
                    if (work.rec.isTerminal || works[work.rec.id] == null) {
                        order.remove(work.rec.id)
                    }
                }
                // Each work releases its busy count exactly once, either here or while held for
                // the firmware.
                if (!counted) workDone()
            }
        }
    }

    /** Unfinished jobs for this printer, other than [except], in intake order
     *  (at most NplSpec.QUEUE_ITEMS). */
    fun backlogFor(serial: String, except: String): List<NplQueueItem> =
        synchronized(order) {
            val key = serial.uppercase()
            order.values.filter { r ->
                !r.isTerminal && r.id != except && serialOf(r) == key
            }.take(NplSpec.QUEUE_ITEMS).map { u -> NplQueueItem(u.tag, u.pages, false) }
        }

    fun placementFor(printer: BoardInfo?): PlacementSettings {
        val placement = settings.printSettings().placement
        // Calibration is the printer's shift in hundredths of a millimetre: cal.x = 250 gives
        // shiftXMm = 2.5. With no board or no calibration, the saved placement stands.
        val cal = printer?.cal ?: return placement
        return placement.copy(
            shiftXMm = cal.x / 100.0,
            shiftYMm = cal.y / 100.0,
        )
    }

    private val _printDefaultsRev = MutableStateFlow(0L)
    val printDefaultsRev: StateFlow<Long> = _printDefaultsRev

    fun saveDefaultPrintOptions(chosen: JobPrintOptions) {
        val options = chosen.normal()
        settings.darkness = options.darkness
        settings.fullBleedFit = options.fullBleedFit
        settings.fullBleedMarginMm = options.fullBleedMarginMm
        Log.info("settings: darkness=${options.darkness} fullbleed=${options.fullBleedFit}" +
            "/${options.fullBleedMarginMm}mm (saved as default in Print a file)")
        _printDefaultsRev.value++
    }

    /** Opens a link to the printer with this [serial], checks that it is that printer, runs [set] on it
     *  and, when the printer took it, reads its status back into what we know of it. */
    suspend fun setOnPrinter(serial: String, set: suspend (NplClient) -> NplSetResult): NplSetResult =
        withContext(Dispatchers.IO) {
            // An entry with an empty ip counts as unknown and is resolved afresh.
            val ip = (directory.net(serial)?.takeIf { it.ip.isNotEmpty() }
                ?: resolve(serial)
                ?: throw IOException("printer $serial not found")).ip
            TcpNplLink.connect(ip).use { link ->
                val client = link.client
                val hello = client.hello("NP2900W-Android-set")
                // The serial match ignores case; another device at this ip is refused before auth or any
                // set.
                if (!hello.serial.equals(serial, true)) {
                    throw IOException("the printer there is ${hello.serial}, not $serial")
                }
                if (!client.proto3) {
                    throw UnsupportedOperationException("the printer's firmware cannot keep a name or an alignment")
                }
                client.auth()
                val result = set(client)
                Log.info("printer $serial: set key ${result.key} -> ${if (result.ok) "done" else "refused ${result.code} ${result.message}"}")
                // A failed or non-NP2900W status read is dropped; the set result is still returned.
                if (result.ok) runCatching { BoardInfo.parse(client.status()) }.getOrNull()
                    ?.takeIf { it.looksLikeNp2900w }?.let { board ->
                    val found = board.copy(ip = ip)
                    // Only the configured printer is published; any other one just updates the directory.
                    if (serial.equals(settings.printerSerial, true)) publish(found)
                    else directory.found(found)
                }
                result
            }
        }

    /**
     * Connects directly to the printer [serial] on this network, checks that it is the right one and
     * supports remote printing, authenticates, then runs [op] on it and returns its result. Every
     * call looks the printer up again, which may mean a subnet scan. The link is closed after op,
     * even when op throws.
     */
    suspend fun <T> office(serial: String, op: suspend (NplClient) -> T): T =
        withContext(Dispatchers.IO) {
            // Tried in order: directory entry, current board, then resolve; relayed or IP-less entries
            // are skipped.
            val board = directory.net(serial)?.takeIf { it.ip.isNotEmpty() && !it.viaRemote }
                ?: _board.value?.takeIf { it.serial.equals(serial, true) && it.ip.isNotEmpty() && !it.viaRemote }
                ?: resolve(serial)
                ?: throw IOException("printer $serial not found on this network")
            TcpNplLink.connect(board.ip).use { link ->
                val c = link.client
                val hello = c.hello("NP2900W-Android-remote-office")
                // The IP may now belong to another printer, so the hello serial must match before auth.
                if (!hello.serial.equals(serial, true))
                    throw IOException("the printer there is ${hello.serial}, not $serial")
                if (!c.proto4) throw UnsupportedOperationException("the printer's firmware has no remote printing")
                c.auth()
                op(c)
            }
        }

    /** The printer's TRAY_OK: the user says the tray is ready. Returns the gate of the printer's
     *  answer, then looks at the printer again. */
    suspend fun trayOk(serial: String): Boolean = withContext(Dispatchers.IO) {
        val b = resolve(serial) ?: throw IOException("printer $serial not found on this network")
        val gate = TcpNplLink.connect(b.ip).use { link ->
            val c = link.client
            val hello = c.hello("NP2900W-Android-tray")
            if (!hello.serial.equals(serial, true))
                throw IOException("the printer there is ${hello.serial}, not $serial")
            c.auth()
            c.trayOk()
        }
        Log.info("printer $serial: tray OK sent (gate $gate)")
        runCatching { refresh() }
        gate
    }

    /** The Continue of a two-sided job waiting for its sheets to be turned over. False when that
     *  job is not printing or does not wait for the flip. */
    fun continueDuplex(id: String): Boolean = runners[id]?.continueDuplex() ?: false

    /** Join an invite, keep the printer it names and select it. */
    suspend fun join(invite: RemoteWire.Invite): RemotePrinter = withContext(Dispatchers.IO) {
        val printer = RemoteBook.join(invite, RemoteKeys.mine(ctx), remoteName)
        // Only a 12-character serial is remembered and selected; otherwise the printer is just
        // returned.
        if (printer.serial.length == 12) {
            book.remember(printer.serial, "", "", printer.name.takeIf { it.isNotEmpty() })
            // The stored IP is only reused when it belongs to this same printer.
            use(printer.serial, (if (printer.serial.equals(settings.printerSerial, true)) settings.printerIp else null) ?: "", "", null)
        }
        printer
    }

    /** Printers a job can go to: those online here, then remote ones not
     *  seen here whose last look is known. */
    fun printTargets(): List<PrinterDirectory.Entry> {
        val online = directory.entries().filter { it.online }
        val outside = RemoteBook.all().mapNotNull { p ->
            if (p.serial.length != 12) return@mapNotNull null
            if (online.any { it.serial.equals(p.serial, true) }) return@mapNotNull null
            val info = remote.last(p.id)?.info ?: return@mapNotNull null
            PrinterDirectory.Entry(p.serial.uppercase(), info, directory.nameOf(p.serial, info))
        }
        return online + outside
    }

    fun lookOutside() {
        // Any failure of a look is ignored.
        for (p in RemoteBook.all()) scope.launch { runCatching { remote.look(p) } }
    }

    fun forgetRemote(id: String) {
        Log.info("remote: printer $id removed from this phone's printers")
        RemoteBook.remove(id)
        remote.forget(id)
        // Any failure from refresh is caught and ignored.
        scope.launch { runCatching { refresh() } }
    }

    private suspend fun runOne(work: Work) {
        val rec = work.rec
        // A lane can still hold a Work that is no longer current. A cancel of a queued job removes
        // it from works, and a retry puts a new Work under the same id. Only the Work that works
        // still maps to may run; any other is dropped here. The lane loop still calls workDone for
        // it, so the keeper count stays balanced.
        if (works[rec.id] !== work) return
        val deviceSerial = serialOf(rec)
        val runner = JobRunner(
            settings::printSettings,
            { resolve(deviceSerial) },
            { b ->
                val selected = deviceSerial == settings.printerSerial.uppercase()
                if (selected) publish(b)
                else if (b != null && !b.viaRemote) directory.found(b)
            },
            userName,
        )
        runner.sourceId = settings.ensureQueueSource()
        runner.backlog = { backlogFor(deviceSerial, rec.id) }
        runner.placementFor = ::placementFor
        runner.remote = remote.route(deviceSerial)
        runner.remoteStart = { heard -> RemoteBook.bySerial(deviceSerial)?.let { p -> remote.jobStarted(p.id, heard) } }
        runner.remoteDone = {
            RemoteBook.bySerial(deviceSerial)?.let { p -> remote.jobEnded(p.id); remote.forget(p.id) }
            scope.launch { runCatching { refresh() } }
        }
        // A cancel that arrived before this job started still prevails.
        val begin = synchronized(jobLock) {
            val decision = JobRules.start(
                rec,
                rec.id in canceledBeforeStart,
                settings.printerSerial,
                settings.hasPrinter,
            )
            // The return leaves runOne before the try, so the finally does not run. The
            // two-argument remove leaves alone a newer Work that a retry put under this id.
            if (decision == JobRules.Start.Skip) { works.remove(rec.id, work); return }
            runners[rec.id] = runner
            decision
        }
        var result: JobResult? = null
        try {
            result = when (begin) {
                JobRules.Start.Cancel -> { JobRules.cancelQueued(rec); jobChanged(); canceledResult(rec) }
                JobRules.Start.NoPrinter -> {
                    rec.state = JobState.Failed; rec.messageKey = "job.noprinter"
                    rec.finished = System.currentTimeMillis(); jobChanged()
                    JobResult(JobOutcome.Refused, "no printer set up", 0, 0, null, 0L, 0L)
                }
                else -> {
                    val d = rec.doc
                    if (d == null || !d.exists()) {
                        rec.state = JobState.Failed
                        rec.messageKey = "job.filemissing"; rec.finished = System.currentTimeMillis()
                        jobChanged()
                        JobResult(JobOutcome.Failed, "document file is missing", 0, 0, null, 0L, 0L)
                    } else open(d).use { s -> runner.run(rec, s) { jobChanged() } }
                }
            }
        } catch (t: Throwable) {
            Log.error("job ${rec.id}: crashed", t)
            rec.state = JobState.Failed; rec.messageKey = "job.failed"; rec.message = t.message.orEmpty()
            rec.finished = System.currentTimeMillis()
            result = JobResult(JobOutcome.Failed, t.message ?: "crashed", rec.pagesSent, rec.pagesPrinted, null, rec.wireBytes, 0L)
        } finally {
            // Two-argument remove, so a retry that queued a new Work for this id while this one
            // ran keeps its entry.
            runners.remove(rec.id); works.remove(rec.id, work); canceledBeforeStart.remove(rec.id)
            // These fields describe only a running job, so they are cleared at its end.
            rec.boardId = 0L; rec.stateKey = ""
            // A printed document is no longer needed; a failed one keeps its file for a retry.
            if (rec.state == JobState.Printed) { rec.doc?.files?.forEach { runCatching { File(it).delete() } }; rec.doc = null }
            jobChanged()
            // A callback that throws is contained here and cannot end the lane's loop.
            result?.let { r -> runCatching { work.done(r) } }
            // Every Throwable from refresh is swallowed.
            scope.launch { runCatching { refresh() } }
        }
    }

    internal fun canceledResult(r: JobRecord) = JobResult(
        JobOutcome.Canceled,
        "canceled",
        r.pagesSent,
        r.pagesPrinted,
        null,
        r.wireBytes,
        0L,
    )

    /**
     * A job enters the pipeline: its document is kept by the phone, the record
     * is claimed in the registry, and the job is handed to its printer's lane.
     * A job whose id is already claimed is not queued twice. [copyFiles]
     * copies the document instead of moving it.
     */
    fun enqueue(rec: JobRecord, doc: JobDoc, serial: String = settings.printerSerial,
                copyFiles: Boolean = false, done: suspend (JobResult) -> Unit) {
        // keep() moves the files before the claim is known. On refusal the document, wherever it
        // ended up, is deleted below.
        val booked = synchronized(jobLock) {
            // If the document cannot be kept, the job goes on with it where it is.
            val kept = try { keep(rec.id, doc, copyFiles) }
                       catch (t: Throwable) { Log.warn("job ${rec.id}: could not keep the document: ${t.message}"); doc }
            rec.doc = kept
            rec.printerSerial = serial.uppercase()
            // Jobs for a printer held for its firmware update wait for it.
            if (heldForFirmware(serialOf(rec))) rec.messageKey = "job.fwneeded"
            val accepted = store.claim(rec)
            // Housekeeping runs only after the claim. Run before it, it would delete the files
            // just kept, because no record would name them yet.
            if (accepted) { housekeep(); publishJobs() }
            accepted
        }
        if (!booked) {
            Log.warn("job ${rec.id}: a job with this id is still running - not queued twice")
            rec.doc?.files?.forEach { runCatching { File(it).delete() } }
            scope.launch { done(JobResult(JobOutcome.Refused, "a job with this id is already sending", 0, 0, null, 0L, 0L)) }
            return
        }
        run {
            val shown = rec.printerSerial.ifEmpty { "not chosen" }
            val copies = if (doc.copies > 1) " x${doc.copies} copies" else ""
            val optionsNote = doc.options?.let { s -> ", darkness ${s.darkness}, fit ${if (s.fullBleedFit) "${s.fullBleedMarginMm} mm" else "off"}" } ?: ""
            val hold = if (rec.messageKey == "job.fwneeded") " - waits for the printer's firmware update" else ""
            Log.info("job ${rec.id}: queued ${rec.name} (printer $shown)$copies$optionsNote$hold")
        }
        // works must hold this Work before dispatch, or runOne would skip it.
        val work = Work(rec, done); works[rec.id] = work
        workAdded(); dispatch(work)
    }

    private val runners = ConcurrentHashMap<String, JobRunner>()
    private val works = ConcurrentHashMap<String, Work>()
    private val canceledBeforeStart = ConcurrentHashMap.newKeySet<String>()
    /** Printers whose jobs wait for a firmware update. */
    private val fwHeld = ConcurrentHashMap.newKeySet<String>()

    /**
     * An empty serial is never held.
     */
    fun heldForFirmware(serial: String) = serial.isNotEmpty() && serial.uppercase() in fwHeld

    /**
     * Hold (or release) a printer's jobs for its firmware update. Queued jobs
     * that have not started are marked or unmarked right away.
     */
    fun holdForFirmware(serial: String, hold: Boolean) {
        val sn = serial.uppercase(); if (sn.isEmpty()) return
        // add and remove report whether the set changed. A repeated call does nothing and logs
        // nothing.
        val changed = if (hold) fwHeld.add(sn) else fwHeld.remove(sn)
        if (!changed) return
        Log.info("firmware: jobs for printer $sn ${if (hold) "wait for its firmware update" else "go on - no update is required any more"}")
        var any = false
        _jobs.value.forEach { r ->
            if (r.isTerminal || r.state != JobState.Queued || runners.containsKey(r.id) ||
                serialOf(r) != sn) return@forEach
            when {
                hold && r.messageKey.isEmpty() -> { r.messageKey = "job.fwneeded"; any = true }
                !hold && r.messageKey == "job.fwneeded" -> { r.messageKey = ""; any = true }
            }
        }
        if (any) jobChanged()
    }

    /** Whether a job for this printer is being printed right now. */
    fun printing(serial: String): Boolean {
        val s = serial.uppercase()
        return runners.keys.any { id -> store.get(id)?.let { serialOf(it) == s } == true }
    }

    /** Cancel a job: a running one is told to stop, a queued one is settled
     *  as canceled right away. */
    fun cancel(id: String) {
        val (r, un) = synchronized(jobLock) {
            val rec = store.get(id) ?: return
            if (rec.isTerminal) return
            // This is added for running jobs too. runOne clears it in its finally.
            canceledBeforeStart.add(id)
            val r = runners[id]
            var un: Work? = null
            // A queued job that is settled now leaves works. Its Work stays in the lane channel
            // and is skipped there, and its callback is run below.
            if (r == null) { if (JobRules.cancelQueued(rec)) un = works.remove(id) }
            else if (rec.messageKey != "job.canceling") { rec.messageKey = "job.canceling" }
            r to un
        }
        jobChanged()
        Log.info("job $id: cancel requested (${if (r == null) "not started - canceled" else "in flight"})")
        if (r != null) { scope.launch { r.cancel() }; return }
        // Settle a job still waiting in its lane, without waiting for the lane.
        // Exceptions from the done callback are caught and dropped, so cancelling never throws.
        un?.let { w -> scope.launch { runCatching { w.done(canceledResult(w.rec)) } } }
    }

    /** Mark a failed job as dismissed without printing it again. */
    fun dismiss(id: String, keepDoc: Boolean = true) {
        synchronized(jobLock) {
        val r = store.get(id) ?: return
        if (r.state != JobState.Failed) return
        r.state = JobState.Canceled; r.messageKey = "job.dismissed"
        r.finished = System.currentTimeMillis()
        // Only the reference is dropped. Housekeeping later deletes the files, since no record
        // names them.
        if (!keepDoc) r.doc = null
        }
        jobChanged()
    }

    /** What [printAgain] did with the tap. */
    enum class Again { Retried, ChooseElsewhere }

    fun job(id: String): JobRecord? = store.get(id)

    /** Print a job again, unless its printer cannot be found and the document
     *  could go to another printer instead. */
    fun printAgain(id: String): Again {
        // An unknown id reports Retried without doing anything.
        val r = store.get(id) ?: return Again.Retried
        if (r.printerSerial.length == 12 && directory.net(r.printerSerial) == null) {
            // The selected printer with a published board, for example one reached by relay, is
            // retried rather than offered elsewhere.
            val selected = r.printerSerial.equals(settings.printerSerial, true) && _board.value != null
            if (!selected && r.doc?.exists() == true) return Again.ChooseElsewhere
        }
        io { retry(id) }
        return Again.Retried
    }

    fun retry(id: String): Boolean {
        val rec = synchronized(jobLock) {
            val r = store.get(id) ?: return false
            if (!r.canRetry) return false
            r.state = JobState.Queued; r.message = ""; r.messageKey = ""; r.finished = null
            r.pagesPrinted = 0; r.pagesSent = 0
            // A job without a chosen printer goes to the selected one.
            if (r.printerSerial.length != 12) r.printerSerial = settings.printerSerial
            if (heldForFirmware(serialOf(r))) r.messageKey = "job.fwneeded"
            store.update(r)
            // Refreshes the saved signatures after the direct update above.
            publishJobs()
            r
        }
        Log.info("job $id: print again")
        // The new Work only republishes. The callback given at enqueue is not run again.
        val work = Work(rec) { jobChanged() }; works[id] = work
        workAdded(); dispatch(work)
        return true
    }

}
