package com.calvetor.np2900w.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.BoardProbe
import com.calvetor.np2900w.core.CancelGate
import com.calvetor.np2900w.core.FwChannel
import com.calvetor.np2900w.core.FwForce
import com.calvetor.np2900w.core.FwManifest
import com.calvetor.np2900w.core.FwOffer
import com.calvetor.np2900w.core.FwOfferKind
import com.calvetor.np2900w.core.FwPhase
import com.calvetor.np2900w.core.FwUi
import com.calvetor.np2900w.core.FwUiStore
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.ui.L10n
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Firmware update of the configured printer: release checks, the offer, holding the printer while an
 * update is required, and running the update itself.
 */
object FwManager {

    /** Interval between periodic release checks. */
    private const val PERIOD_MS = 4 * 60 * 60_000L

    /** On opening, only when the last check is older than this. */
    private const val STALE_ON_OPEN_MS = 60_000L

    /** On demand, only when the last check is older than this. */
    private const val STALE_ON_DEMAND_MS = 60 * 60_000L

    @Volatile private var lastCheck = 0L
    @Volatile private var checked = false

    private val store = FwUiStore()

    /** The UI state the screen watches. */
    val ui: StateFlow<FwUi> = store.ui

    private var job: Job? = null
    @Volatile private var gate = CancelGate()
    // Address the printer was last reached at; probed first while updating.
    @Volatile private var host = ""

    /** Last firmware version seen per printer serial (upper case). */
    private val lastVersions = ConcurrentHashMap<String, String>()

    fun lastVersion(serial: String): String = lastVersions[serial.uppercase()] ?: ""

    private var timer: Job? = null

    @Synchronized
    fun start() {
        // A second start launches no second timer. It only checks whether the last check is stale.
        if (timer != null) { checkOnOpen(); return }
        timer = Driver.scope.launch {
            while (true) {
                checkOnOpen()
                delay(PERIOD_MS)
            }
        }
    }

    /** App opened or brought to front: checks for releases if the last check is older than a minute. */
    fun checkOnOpen() {
        // lastCheck 0 means never checked, so the first call always checks. For example, a check
        // 30 s ago is skipped, and one 61 s ago runs.
        if (lastCheck != 0L && System.currentTimeMillis() - lastCheck <= STALE_ON_OPEN_MS) return
        Driver.scope.launch { check(false) }
    }

    /** Checks for releases only when the last check is more than an hour old. */
    fun checkIfStale() {
        if (lastCheck != 0L && System.currentTimeMillis() - lastCheck <= STALE_ON_DEMAND_MS) return
        Driver.scope.launch { check(true) }
    }

    /** Checks for releases now and refreshes the printer status, unless an update is running. */
    fun refreshNow() {
        // No check or refresh while an update runs.
        if (ui.value.running) return
        Driver.scope.launch { check(true) }
        // A failed refresh still leads on to the force steps.
        Driver.scope.launch { Driver.refreshStatus(); applyForce(); forceChanged() }
    }

    /** The verified manifest for the channel, or `null`. */
    private suspend fun fetchManifest(ch: FwChannel): FwManifest? =
        FwManifest.fetchVerifiedOrNone(ch) { get(it, 65536L) }

    private suspend fun check(manual: Boolean) {
        // When the store refuses to start a check, nothing is fetched and lastCheck stays
        // unchanged.
        if (!store.checkStarted()) return
        val fetched = HashMap<FwChannel, FwManifest?>()
        var failed = false
        try {
            for (channel in FwChannel.entries) {
                try {
                    val m = withContext(Dispatchers.IO) { fetchManifest(channel) }
                    fetched[channel] = m
                    if (m == null) {
                        if (channel !in ui.value.empty) Log.info("firmware: nothing published on ${channel.folder} yet")
                    } else if (ui.value.releases[channel]?.version != m.version) {
                        Log.info("firmware: newest release on ${channel.folder} is ${m.version}")
                    }
                    // A successful manifest fetch clears an earlier prefetch failure, so the next
                    // applyForce tries the download again instead of staying on the failed
                    // version.
                    prefetchFailed = ""
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled scope is not logged and counted as a
                    // failed channel.
                    throw e
                } catch (e: Exception) {
                    failed = true
                    Log.warn("firmware: release check of ${channel.folder} failed${if (manual) " (asked for)" else ""}: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        } finally {
            // These run even when the check is cancelled, so the store always leaves its checking
            // state. A failed check also counts as recent, so it is not retried before the stale
            // window passes.
            lastCheck = System.currentTimeMillis()
            checked = true
            // fetched also holds channels that answered with nothing published. It stays empty only
            // when every channel failed.
            store.checkEnded(fetched, failed || fetched.isEmpty(), manual)
        }
        // Skipped when the check ends by an exception, since the finally block has already closed
        // it.
        noteState()
        forceChanged()
    }

    /**
     * Downloads [url] over a network with validated internet access, at most [cap] bytes;
     * [progress] gets the bytes read so far.
     */
    internal fun get(url: String, cap: Long, progress: ((Long) -> Unit)? = null): ByteArray {
        // A vendor name goes where RemoteNet points it (the stand-in release server here).
        val built = RemoteNet.pointed(url.toHttpUrl()).toUrl()
        val net = internet()
        // The request is bound to a validated network when one exists. Otherwise it uses default
        // routing.
        val conn = (net?.openConnection(built) ?: built.openConnection()) as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "NP2900W-Driver-Android")
            // Reading responseCode sends the request. A 404 gets its own exception type so it can
            // be told apart from other status codes.
            if (conn.responseCode == 404) throw FileNotFoundException("HTTP 404 for $url")
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // The limit is checked before the chunk is stored. A body of exactly cap bytes
                    // is accepted, and one byte more throws.
                    if (total > cap) throw IOException("answer larger than $cap bytes")
                    out.write(buf, 0, n)
                    progress?.invoke(total)
                }
                out.toByteArray()
            }
        } finally { conn.disconnect() }
    }

    /** A network with validated internet access: the active one if it has it, otherwise the first that does. */
    internal fun internet(): Network? {
        val cm = Driver.ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        // The active network is used only when it is validated. Otherwise the first validated
        // network wins.
        cm.activeNetwork?.takeIf { internetOk(cm, it) }?.let { return it }
        return cm.allNetworks.firstOrNull { internetOk(cm, it) }
    }

    /** A network that has internet access and has been validated. */
    private fun internetOk(cm: ConnectivityManager, net: Network?): Boolean {
        if (net == null) return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Yields the board only while it is the configured printer, serials compared ignoring case. A
     * board of another printer gives null.
     */
    private fun printerBoard(): BoardInfo? =
        Driver.board.value?.takeIf { it.serial.equals(Driver.settings.printerSerial, true) }

    fun offer(): FwOfferKind {
        if (!Driver.settings.hasPrinter) return FwOfferKind.Unknown
        val value = ui.value
        val version = printerVersion()
        return FwOffer.decide(
            value.manifestFor(version), printerBoard(),
            value.rolledBackFor(Driver.settings.printerSerial), value.emptyFor(version)
        )
    }

    fun manifest(): FwManifest? = ui.value.manifestFor(printerVersion())

    /** Invalidation key: printer serial, its firmware and the offer. */
    private fun sig(): String = FwOffer.signature(Driver.settings.printerSerial, printerBoard()?.firmware ?: "", offer())

    /** Remembers the version the printer runs, then updates the state signature and the hold. */
    fun noteState() {
        // An empty firmware string does not overwrite the version seen before.
        printerBoard()?.let { if (it.firmware.isNotEmpty()) lastVersions[it.serial.uppercase()] = it.firmware }
        store.noteState(sig())
        applyForce()
    }

    /** Bumped whenever the hold or the offer state may have changed; the UI observes it. */
    private val _forceRev = MutableStateFlow(0L)
    val forceRev: StateFlow<Long> get() = _forceRev
    private fun forceChanged() { _forceRev.value = _forceRev.value + 1 }

    /** Whether the requirement was lifted for this printer and version. */
    private fun notForced(serial: String, version: String): Boolean =
        FwForce.keysOf(Driver.settings.fwNotForced).any { it.equals(key(serial, version), true) }

    /** Lifts the requirement for [version] on [serial], remembered per printer and version, and logs [why]. */
    private fun stopForcing(serial: String, version: String, why: String) {
        Driver.settings.fwNotForced =
            FwForce.remember(FwForce.keysOf(Driver.settings.fwNotForced), key(serial, version)).joinToString("\n")
        Log.warn("firmware: $version $why on $serial - no longer required there")
    }

    /**
     * The serial is upper-cased so keys match whatever case the settings or the board report.
     */
    private fun key(serial: String, version: String): String = serial.uppercase() + "|" + version

    /** Whether an update is required before the printer prints again. */
    val forced: Boolean get() = required() == true

    private fun required(): Boolean? {
        // A finished update of this release on this printer requires nothing more.
        val target = manifest()
        val serial = Driver.settings.printerSerial
        val done = ui.value
        // A finished update to exactly this release on this printer ends the requirement, whatever
        // FwForce would decide.
        if (target != null && done.phase == FwPhase.Done &&
            done.serial.equals(serial, true) && done.doneVersion == target.version
        ) return false
        // null means undecided. applyForce then prefetches, and forced stays false.
        return FwForce.decide(
            hasPrinter = Driver.settings.hasPrinter,
            running = ui.value.running,
            checkedAny = checked,
            manifest = target,
            hasBoard = printerBoard() != null,
            offer = offer(),
            notForced = target != null && notForced(serial, target.version),
            fileReady = target != null && fileReady == target.version,
            prefetchFailed = target != null && prefetchFailed == target.version
        )
    }

    /** The printer is not idle, has jobs queued, or we are printing to it. */
    val printerBusy: Boolean get() {
        val b = printerBoard() ?: return false
        return !b.idle || b.queueTotal > 0 || b.queue.isNotEmpty() || Driver.printing(b.serial)
    }

    /** The printer reports an update in progress. */
    val printerUpdating: Boolean get() = printerBoard()?.updating == true

    /** An update was asked for and waits until the printer is free. */
    val waiting: Boolean get() {
        val target = manifest() ?: return false
        return armed.isNotEmpty() && armed == key(Driver.settings.printerSerial, target.version)
    }

    /** The best current printer version: read out directly, otherwise the one seen last. An empty
     *  firmware string counts as not read out. */
    fun printerVersion(): String =
        printerBoard()?.firmware?.ifEmpty { null } ?: lastVersion(Driver.settings.printerSerial)

    /** Serial held for a firmware update; restored once from the settings. */
    @Volatile private var held = ""
    /** Key of the update that starts once the printer is free. */
    @Volatile private var armed = ""
    private var restored = false

    /**
     * Holds or releases the printer according to whether an update is required, fetches the file ahead
     * and starts an armed update once the printer is free.
     */
    @Synchronized
    fun applyForce() {
        // The settings are read only on the first call. Later calls trust the fields kept in
        // memory.
        if (!restored) {
            restored = true
            held = Driver.settings.fwHeld.uppercase()
            armed = Driver.settings.fwArmed
            store.restoreRolledBack(FwForce.mapOf(Driver.settings.fwRolledBack))
            if (armed.isNotEmpty()) watchArmed()
        }
        val serialKey = Driver.settings.printerSerial.uppercase()
        val target = required()
        val man = manifest()
        // Fetch the file ahead while the requirement is undecided and it is neither ready nor failed.
        if (target == null && !ui.value.running && !prefetching && man != null &&
            offer() == FwOfferKind.Network && fileReady != man.version && prefetchFailed != man.version && printerBoard() != null
        ) prefetch(man)

        val wanted = FwForce.held(target, serialKey, held)
        if (wanted != held) {
            // The previous hold is released before the new one is taken, so switching printers
            // never leaves the old one held.
            if (held.isNotEmpty()) Driver.holdForFirmware(held, false)
            if (wanted.isNotEmpty()) {
                Driver.holdForFirmware(wanted, true)
                Log.info("firmware: printer $wanted runs ${printerVersion()}, release ${man?.version} - update required before it prints again")
            }
            held = wanted
            persist()
            forceChanged()
        }
        // An armed update is dropped once no update is required.
        if (armed.isNotEmpty() && target == false) { armed = ""; persist(); forceChanged() }
        // Start the armed update once the printer is free.
        val b = printerBoard()
        // armed is cleared and persisted before starting, so a restart during the update does not
        // start it again.
        if (waiting && target == true && !printerBusy && !printerUpdating && man != null && b != null) {
            armed = ""
            persist()
            Log.info("firmware: printer $serialKey is free - the update asked for starts now")
            start(b, man)
        }
    }

    /** Fetches the firmware file in the background. */
    @Volatile private var prefetching = false
    @Volatile private var fileReady = ""
    @Volatile private var prefetchFailed = ""

    /**
     * Fetches and verifies the update file in advance, without writing it to
     * the printer. A failure is only recorded and logged.
     */
    private fun prefetch(m: FwManifest) {
        // Set before the launch, so an applyForce arriving meanwhile does not start a second
        // download.
        prefetching = true
        Driver.scope.launch(Dispatchers.IO) {
            // The finally block also runs on cancellation, so the prefetching flag is always cleared
            // and the forced state always re-applied.
            try {
                val bytes = loadFile(m) { /* silent */ }
                // Mark the file ready only if the current manifest still names
                // exactly this version.
                manifest()?.let {
                    // A newer manifest may have arrived during the fetch.
                    if (it.version == m.version)
                        fileReady = m.version
                }
                Log.info("firmware: ${m.file} fetched and verified in advance " +
                    "(${bytes.size} B)")
            } catch (e: CancellationException) {
                throw e                 // never swallow cooperative cancellation
            } catch (e: Exception) {
                // On failure fileReady is left unchanged.
                prefetchFailed = m.version
                Log.warn("firmware: ${m.version} could not be fetched in advance " +
                    "(${e.message}) - not required until the release can be had")
            } finally {
                prefetching = false
                // Runs after both outcomes, because fileReady and prefetchFailed both feed
                // required().
                applyForce()
                forceChanged()
            }
        }
    }

    /** Stores the held serial and the armed update in the settings. */
    private fun persist() {
        Driver.settings.fwHeld = held
        Driver.settings.fwArmed = armed
    }

    /** Starts the update at once if the printer is free, otherwise arms it to start when it is. */
    @Synchronized
    fun updateNowOrWhenFree() {
        val man = manifest() ?: return
        if (ui.value.running) return
        val b = printerBoard() ?: return
        if (!printerBusy && !printerUpdating) {
            // A stale armed key is dropped when the update can start at once.
            if (armed.isNotEmpty()) { armed = ""; persist() }
            start(b, man)
            forceChanged()
            return
        }
        // The key holds both serial and version, so a newer release or another printer no longer
        // counts as waiting.
        armed = key(Driver.settings.printerSerial, man.version)
        persist()
        Log.info("firmware: update asked while printer ${b.serial} is busy - it starts when the printer is free")
        watchArmed()
        forceChanged()
    }

    /** Polls while an armed update waits for the printer to become free. */
    private var armedPoll: Job? = null
    private fun watchArmed() {
        // Only one poll runs at a time.
        if (armedPoll?.isActive == true) return
        armedPoll = Driver.scope.launch {
            while (true) {
                // Polls every three minutes. The loop ends as soon as no update waits.
                delay(3 * 60_000L)
                if (!waiting) break
                Driver.scanSilent()
            }
        }
    }

    /**
     * The firmware file for [man]: taken from the cache when it matches the manifest, otherwise
     * downloaded and verified; [progress] gets the percentage.
     */
    private fun loadFile(man: FwManifest, progress: (Int) -> Unit): ByteArray {
        val dir = File(Driver.ctx.cacheDir, "fw").apply { mkdirs() }
        val hit = File(dir, man.file)
        if (hit.exists()) {
            val bytes = hit.readBytes()
            // A cached file is reused only if it matches the manifest. Otherwise it is deleted and
            // downloaded again.
            if (man.matches(bytes)) return bytes
            hit.delete()
        }
        // Other files in the cache are older firmware and go.
        dir.listFiles()?.forEach { if (it.name != man.file) it.delete() }
        val bytes = get(man.fileUrl, man.size) { got ->
            progress((got * 100 / man.size).toInt().coerceIn(0, 100))
        }
        if (!man.matches(bytes)) throw IOException("size ${bytes.size} / sha256 do not match the manifest")
        // Writing to .part first means a half-written file never carries the final name that the
        // cache lookup trusts.
        val tmp = File(dir, man.file + ".part")
        tmp.writeBytes(bytes)
        tmp.renameTo(hit)
        return bytes
    }

    /** Looks for the board of [serial]: first at the last known address, then through the driver. */
    private suspend fun probe(serial: String): BoardInfo? {
        // The last address is accepted only when it answers with the same serial. Otherwise the
        // driver resolves the serial.
        val info = host.takeIf { it.isNotEmpty() }
            ?.let { BoardProbe.probe(it, 2000) }
            ?.takeIf { it.serial.equals(serial, true) }
            ?: Driver.resolve(serial)
        // An empty address never replaces the known one.
        if (info != null && info.ip.isNotEmpty()) host = info.ip
        return info
    }

    /** Whether we are printing to [serial] ourselves. */
    private fun ownJobs(serial: String): Boolean =
        Driver.printing(serial)

    /** Marks the update as failed and logs why. */
    private fun fail(serial: String, key: String, arg: String = "", direct: Boolean = false) {
        store.fail(key, arg, direct, sig())
        Log.warn("firmware: $serial update failed: $key $arg")
    }

    fun start(b: BoardInfo, m: FwManifest) {
        synchronized(this) {
            val serial = b.serial
            val current = b.firmware
            // When the store refuses to begin, the current gate and job stay untouched.
            if (!store.begin(serial)) return
            // Each update gets a fresh gate, so cancelDownload acts only on the current one.
            val g = CancelGate()
            gate = g
            host = b.ip
            // Fails before launching anything while this app is printing to the printer.
            if (ownJobs(serial)) {
                fail(serial, "fw.err.ownjob"); return
            }
            Log.info("firmware: updating $serial (${b.ip}) from $current to ${m.version}")
            job = Driver.scope.launch {
                val params = com.calvetor.np2900w.core.FwUpdateParams(
                    own = { ownJobs(serial) },
                    probe = ::probe,
                    loadFile = { f -> loadFile(m, f) },
                    cancelled = { g.canceled },
                    // Each step of the updater lands on the card as it starts.
                    phase = store::step
                )
                // Intake stands down while the printer is updated; the finally resumes only what
                // this run paused.
                Driver.pauseIntake(serial)
                try {
                    // host is read when the coroutine runs and may already differ from b.ip if a probe
                    // moved it.
                    val result = com.calvetor.np2900w.core.FwUpdate.run(host, m, params)
                    if (result.ok) {
                        Log.info("firmware: $serial now on ${m.version}")
                        lastVersions[serial.uppercase()] = m.version
                        Driver.refreshStatus()
                        store.done(m.version)
                        forceChanged()
                    } else {
                        // A rollback is recorded per printer and stops forcing
                        // this version, and so does a refusal; anything else
                        // leaves the forcing as it was
                        if (result.key == "fw.err.rollback") {
                            store.rolledBack(serial, m.version)
                            // The serial is stored uppercase, so case variants share one entry; a newer
                            // rollback for the same printer replaces the older version in the map.
                            Driver.settings.fwRolledBack = FwForce.textOf(
                                FwForce.mapOf(Driver.settings.fwRolledBack) + (serial.uppercase() to m.version)
                            )
                            stopForcing(serial, m.version, "went back to the old firmware")
                        } else if (FwForce.refused(result.key)) {
                            stopForcing(serial, m.version, "was refused by the printer (${result.key})")
                        }
                        Log.info("firmware: ${result.key} ${result.arg} ${result.detail}")
                        fail(serial, result.key, result.arg, result.direct)
                    }
                } finally {
                    Driver.resumeIntake(serial)
                }
            }
        }
    }

    /** Cancels the update while it is still downloading. */
    fun cancelDownload() {
        // The job is cancelled only during downloading, and only if the gate accepts the cancel.
        if (ui.value.phase == FwPhase.Downloading && gate.cancel()) job?.cancel()
    }

    val canCancel: Boolean get() = ui.value.phase == FwPhase.Downloading && gate.canCancel

    /** The error of [u] as shown to the user. */
    fun errorText(u: FwUi): String {
        // A timeout adds the rejoin hint only for direct connections. An empty key shows the
        // generic error with "?".
        return when (u.errorKey) {
            "fw.err.timeout" -> L10n.t("fw.err.timeout") + (if (u.direct) " ${L10n.t("fw.err.rejoin")}" else "")
            "" -> L10n.f("fw.err.other", "?")
            else -> if (u.errorArg.isNotEmpty()) L10n.f(u.errorKey, u.errorArg) else L10n.t(u.errorKey)
        }
    }

}
