/*
 * Decides whether the running app should update, and carries an update through to Android's
 * installer. start() runs once and launches a loop: check() every half hour, with refresh() every
 * three seconds in between. check() asks Google Play or fetches the release manifest, depending on
 * who installed the app. refresh() combines the newest known version, its failure count, job
 * activity and connectivity into a gate, published on the ui StateFlow. update() then either
 * starts Play's immediate flow or downloads and verifies the APK and commits it to a
 * PackageInstaller session, whose outcome returns through installStatus(). The checking and
 * working flags keep checks, downloads and installs from overlapping.
 */
package com.calvetor.np2900w.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.calvetor.np2900w.BuildConfig
import com.calvetor.np2900w.core.AppManifest
import com.calvetor.np2900w.core.AppUpdateRules
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.core.UpdateGate
import com.calvetor.np2900w.ui.L10n

import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Keeps the app itself up to date.
 *
 * When Google Play installed the app, updates go through Play. Otherwise the
 * APK comes from the download channel, whose verified manifest declares its
 * size and SHA-256; the download is checked against both, against this
 * package and version, and against the signing certificate before it is
 * handed to Android's installer.
 */
object AppUpdater {

    /**
     * Compared against the installing package to set fromPlay, and also the package the market
     * intent is pinned to in openPlayPage().
     */
    private const val PLAY = "com.android.vending"

    /**
     * Downloading leads to Installing, or to NeedsPermission when this app may not install
     * packages yet. Failed keeps its error until the next download clears it.
     */
    enum class Phase { Idle, Downloading, NeedsPermission, Installing, Failed }

    /**
     * refresh() rewrites gate, newest, newestCode, notes and fromPlay through copy, leaving phase,
     * percent and error to the download and install steps.
     */
    data class Ui(
        val gate: UpdateGate = UpdateGate.None,
        val newest: String = "",
        /** 0 when no release is known. */
        val newestCode: Long = 0,
        val notes: String = "",
        val phase: Phase = Phase.Idle,
        val percent: Int = 0,
        val error: String = "",
        val fromPlay: Boolean = false,
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui

    val blocking: Boolean get() = _ui.value.gate == UpdateGate.Block

    /**
     * Opened on first use, so Driver.ctx is only read then; holds one failure counter per release,
     * keyed fail_<versionCode>.
     */
    private val prefs by lazy { Driver.ctx.getSharedPreferences("app_update", Context.MODE_PRIVATE) }

    /**
     * Returns 0 for a version that never failed, so a fresh release starts with a clean count.
     */
    private fun failures(code: Long) = prefs.getInt("fail_$code", 0)

    /**
     * Two failed downloads of version 17, for example, leave fail_17 at 2, and that count is what
     * refresh() passes to AppUpdateRules.gate.
     */
    private fun failed(code: Long) = prefs.edit().putInt("fail_$code", failures(code) + 1).apply()

    /**
     * Worked out once per process: API 30 and later use getInstallSourceInfo, older releases the
     * deprecated call, and any exception counts as not installed by Play, so the channel path is
     * used.
     */
    val fromPlay: Boolean by lazy {
        try {
            val pm = Driver.ctx.packageManager
            val pkg = Driver.ctx.packageName
            val src = if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(pkg).installingPackageName
            else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
            src == PLAY
        } catch (_: Throwable) { false }
    }

    /**
     * Last verified manifest; cleared when the channel has no release, but kept as it was when a
     * check fails for any other reason.
     */
    private var manifest: AppManifest? = null
    @Volatile private var checking = false
    /**
     * Set from the start of a download until the installer reports an outcome or a step fails;
     * while set, check() returns at once and refresh() keeps a Block gate.
     */
    @Volatile private var working = false
    /**
     * Read by resumed() to limit checks to one per five minutes.
     */
    private var lastCheck = 0L
    /**
     * Lets start() run only once and makes resumed() do nothing before it.
     */
    private var started = false

    /**
     * The last answer from Play; update() cannot start Play's flow until a check has filled it.
     */
    private var playInfo: AppUpdateInfo? = null

    /**
     * The verified APK is kept so installApk() can run again after permission is granted or on
     * another tap, without downloading again.
     */
    private var apk: File? = null

    /**
     * The version code every release is compared against: this build's own.
     */
    private val current: Long get() = BuildConfig.VERSION_CODE.toLong()

    fun start() {
        if (started) return
        started = true
        // Whatever an earlier run left behind is not kept: a new one is downloaded fresh.
        File(Driver.ctx.cacheDir, "update").deleteRecursively()
        Driver.scope.launch {
            // The first check waits eight seconds after start().
            delay(8_000)
            check()
            var nextCheck = System.currentTimeMillis() + CHECK_EVERY_MS
            // The loop never ends on its own. Between checks it refreshes about every three
            // seconds, so the gate follows jobs and connectivity; that is roughly 600 refreshes
            // per 30-minute interval.
            while (true) {
                if (System.currentTimeMillis() < nextCheck) {
                    refresh()
                    delay(3_000)
                } else {
                    // the next check is scheduled from the end of this one
                    check()
                    nextCheck = System.currentTimeMillis() + CHECK_EVERY_MS
                }
            }
        }
    }

    /** Call on every resume: a user may have just granted install permission in
     *  the settings screen we sent them to. */
    fun resumed() {
        if (!started) return
        // Re-check at most every five minutes.
        if (System.currentTimeMillis() - lastCheck > 300_000) Driver.scope.launch { check() }
        else refresh()
        // They may have just granted install permission — carry on from where
        // we stopped, rather than asking them to tap again.
        if (_ui.value.phase == Phase.NeedsPermission && canInstall()) Driver.scope.launch { installApk() }
    }

    // ── checking ────────────────────────────────────────────────

    suspend fun check() {
        // Skips when a check is already running or a download or install is in progress.
        if (checking || working) return
        checking = true
        try {
            if (fromPlay) checkPlay() else checkChannel()
        } finally {
            // Stamped even when the check failed, so a failing check is not repeated on every
            // resume.
            lastCheck = System.currentTimeMillis()
            checking = false
            refresh()
        }
    }

    /**
     * Fetching runs on the IO dispatcher. A missing release clears the manifest, other errors are
     * only logged, and cancellation is rethrown so the coroutine can stop.
     */
    private suspend fun checkChannel() {
        try {
            val m = withContext(Dispatchers.IO) {
                AppManifest.fetchVerified { FwManager.get(it, 64 * 1024) }
            }
            // Logs only when the version code differs from the last one seen and is newer than
            // current, so repeated checks do not log the same release again.
            if (manifest?.versionCode != m.versionCode && m.versionCode > current) {
                Log.info("app update: v${m.version} (${m.versionCode}) is out, this is v${BuildConfig.VERSION_NAME} ($current)")
            }
            manifest = m
        } catch (e: CancellationException) { throw e }
        // A channel with no app release yet is not an error worth reporting.
        catch (_: FileNotFoundException) { manifest = null }
        catch (e: Exception) { Log.warn("app update: check failed: ${e.javaClass.simpleName}: ${e.message}") }
    }

    /**
     * Turns Play's success and failure callbacks into one suspension. A failure resumes with null,
     * which returns and leaves playInfo as it was.
     */
    private suspend fun checkPlay() {
        val info = suspendCancellableCoroutine<AppUpdateInfo?> { cont ->
            AppUpdateManagerFactory.create(Driver.ctx).appUpdateInfo
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener {
                    Log.warn("app update: Google Play: ${it.message}")
                    cont.resume(null)
                }
        } ?: return
        playInfo = info
        val avail = info.updateAvailability()
        // A developer-triggered update still in progress counts as available, so an interrupted
        // immediate update is offered again.
        if (avail == UpdateAvailability.UPDATE_AVAILABLE || avail == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            Log.info("app update: Google Play has ${info.availableVersionCode()}, this is $current")
        }
    }

    fun refresh() {
        // Any job not yet terminal counts as active, except one whose message key is job.fwneeded;
        // a running firmware operation also counts.
        val jobActive = Driver.jobs.value.any { !it.isTerminal && it.messageKey != "job.fwneeded" } || FwManager.ui.value.running
        val online = FwManager.internet() != null
        val st = _ui.value
        val m = manifest
        // newestCode is null when no release is known. Play gives only a version code, so name and
        // notes stay empty on that path.
        val (newestCode, newestName, notes) = if (fromPlay) {
            val info = playInfo
            val avail = info?.updateAvailability()
            if (info != null && (avail == UpdateAvailability.UPDATE_AVAILABLE ||
                avail == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS))
                Triple(info.availableVersionCode().toLong(), "", "")
            else Triple(null, "", "")
        } else if (m == null) Triple(null, "", "") else Triple(m.versionCode, m.version, m.notesFor(L10n.code))
        // Keep blocking while an update that blocks is in progress.
        val downloading = working && st.gate == UpdateGate.Block
        val gate = if (downloading) UpdateGate.Block else
            AppUpdateRules.gate(current, newestCode, newestCode?.let { failures(it) } ?: 0, jobActive, online)
        // Logged only when the gate changes, since refresh() runs every few seconds.
        if (gate != st.gate) Log.info("app update: $gate${newestCode?.let { " (newest $it, this $current)" } ?: ""}")
        _ui.value = st.copy(
            gate = gate, newest = newestName, newestCode = newestCode ?: 0,
            notes = notes, fromPlay = fromPlay,
        )
    }

    // ── doing it ────────────────────────────────────────────────

    fun update(activity: Activity, play: ActivityResultLauncher<IntentSenderRequest>) {
        if (fromPlay) {
            // Returns silently before the first successful Play check.
            val info = playInfo ?: return
            // Where Play does not allow an immediate update from the app, the
            // app's Play page is opened instead and the refusal is counted
            // against this version.
            if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                failed(info.availableVersionCode().toLong())
                openPlayPage(activity)
                refresh()
                return
            }
            // Failure to start Play's flow marks the phase Failed; unlike the other failure paths,
            // no failure is counted against the version here.
            try {
                AppUpdateManagerFactory.create(activity).startUpdateFlowForResult(
                    info,
                    play,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
                )
            } catch (e: Throwable) {
                Log.warn("app update: Google Play flow: ${e.message}")
                _ui.value = _ui.value.copy(phase = Phase.Failed, error = e.message ?: "")
            }
            return
        }
        // While installing, another tap hands the downloaded APK to the
        // installer again instead of downloading it again.
        if (_ui.value.phase == Phase.Installing && apk?.isFile == true) {
            Driver.scope.launch { installApk() }
            return
        }
        // A second tap during a download does nothing.
        if (working) return
        // With no manifest there is nothing to download.
        val m = manifest ?: return
        Driver.scope.launch { downloadAndInstall(m) }
    }

    /**
     * The market intent only goes to the Play Store app; if no activity can handle it,
     * startActivity throws and the web page is tried, and only if that also fails is the phase set
     * to Failed.
     */
    private fun openPlayPage(activity: Activity) {
        val pkg = activity.packageName
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
            .setPackage(PLAY)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
        Log.info("app update: Google Play will not update in the app - opening the app's Play page")
        runCatching { activity.startActivity(market) }
            .recoverCatching { activity.startActivity(web) }
            .onFailure { e ->
                Log.warn("app update: no Play page: ${e.message}")
                _ui.value = _ui.value.copy(phase = Phase.Failed, error = e.message ?: "")
            }
    }

    /**
     * Opens this app's unknown-sources setting; resumed() carries the install on once the user
     * comes back with permission.
     */
    fun openPermission(activity: Activity) {
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
        }.onFailure { Log.warn("app update: no settings page for installing apps: ${it.message}") }
    }

    private fun canInstall() = Driver.ctx.packageManager.canRequestPackageInstalls()

    // ── download and install ────────────────────────────────────

    private suspend fun downloadAndInstall(m: AppManifest) {
        // Clears percent and error from any earlier attempt before the download starts.
        working = true
        _ui.value = _ui.value.copy(phase = Phase.Downloading, percent = 0, error = "")
        try {
            val file = withContext(Dispatchers.IO) { download(m) }
            apk = file
            // Without permission, working is cleared so resumed() can start installApk(), which
            // sets it again, while apk keeps the verified file.
            if (!canInstall()) {
                _ui.value = _ui.value.copy(phase = Phase.NeedsPermission)
                working = false
                return
            }
            installApk()
        } catch (e: CancellationException) {
            working = false
            throw e
        } catch (e: Exception) {
            Log.warn("app update: v${m.version}: ${e.message}")
            // Count the failure against this version.
            failed(m.versionCode)
            _ui.value = _ui.value.copy(phase = Phase.Failed, error = e.message ?: e.javaClass.simpleName)
            working = false
            refresh()
        }
    }

    private fun download(m: AppManifest): File {
        // The directory is emptied on every download, so only one APK is kept.
        val dir = File(Driver.ctx.cacheDir, "update").apply { deleteRecursively(); mkdirs() }
        val out = File(dir, m.file)
        val url = RemoteNet.pointed(m.fileUrl.toHttpUrl()).toUrl()
        // Uses FwManager's network to open the connection when it returns one, otherwise the
        // default connection.
        val conn = (FwManager.internet()?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "NP2900W-Driver-Android")
            // Redirects are followed first, so only the final response must be 200.
            if (conn.responseCode != 200) throw java.io.IOException("HTTP ${conn.responseCode} for ${m.file}")
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // A release that grows forever is the same attack as one that lies.
                        if (total > m.size) throw java.io.IOException("the download is larger than the release says")
                        digest.update(buf, 0, n)
                        output.write(buf, 0, n)
                        // With a declared size of 20,000,000 bytes and 5,000,000 read, this gives
                        // 25. A size of 0 cannot divide by zero: any byte read has already thrown
                        // above.
                        val pct = (total * 100 / m.size).toInt()
                        // The UI is updated only when the whole percent changes, so at most 101
                        // updates per download.
                        if (pct != lastPct) { lastPct = pct; _ui.value = _ui.value.copy(percent = pct) }
                    }
                }
            }
        } finally { conn.disconnect() }

        // Lowercase hex, two digits per byte, in the form the manifest's hash is compared in.
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        // size and hash were declared by the verified manifest
        if (!m.matches(total, sha)) { out.delete(); throw java.io.IOException("the download is not the release (size or SHA-256 differ)") }
        // The APK must be this package, at the version the release declares.
        val pm = Driver.ctx.packageManager
        // API 28 and later read the signing certificates, older releases the deprecated
        // signatures, so the signer check below works on both.
        val info = if (Build.VERSION.SDK_INT >= 28)
            pm.getPackageArchiveInfo(out.path, PackageManager.GET_SIGNING_CERTIFICATES)
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(out.path, PackageManager.GET_SIGNATURES)
        // getPackageArchiveInfo gives null for a file that is not a readable APK, and that fails
        // like a wrong package.
        if (info == null || info.packageName != Driver.ctx.packageName) throw java.io.IOException("the download is not this app")
        val got = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        // The APK's own version code must equal the one the manifest declared, so a verified file
        // for another release is still refused.
        if (got != m.versionCode) throw java.io.IOException("the download is version $got, the release says ${m.versionCode}")
        // An APK signed by someone else is not this app, and we can check it
        // before Android does — and show why.
        val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners?.toList().orEmpty()
        else @Suppress("DEPRECATION") info.signatures?.toList().orEmpty()
        // Each signer certificate is hashed with SHA-256 into lowercase hex, in the same form as
        // the fixed fingerprint AppManifest.CERT_SHA256 below.
        val certs = signers.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }
        // One matching signer is enough.
        if (AppManifest.CERT_SHA256 !in certs) {
            throw java.io.IOException("the download is not signed by ExampleCo")
        }
        Log.info("app update: v${m.version} downloaded and checked (${total} bytes)")
        return out
    }

    private suspend fun installApk() {
        // Without a downloaded file there is nothing to install.
        val file = apk ?: return
        working = true
        _ui.value = _ui.value.copy(phase = Phase.Installing, error = "")
        try {
            withContext(Dispatchers.IO) {
                val pi = Driver.ctx.packageManager.packageInstaller
                // A full install of this package; the session's package name is set so the
                // installer refuses an APK of any other package.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    .apply { setAppPackageName(Driver.ctx.packageName) }
                val id = pi.createSession(params)
                pi.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                        // Flushes the written APK before the session is committed.
                        session.fsync(out)
                    }
                    // The session id as request code keeps each session's PendingIntent apart.
                    // From API 31 it must be mutable, because the installer adds its status extras
                    // to it.
                    val pending = PendingIntent.getBroadcast(
                        Driver.ctx, id,
                        Intent(Driver.ctx, UpdateInstallReceiver::class.java)
                            .setAction(ACTION_INSTALLED)
                            .setPackage(Driver.ctx.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
                    )
                    session.commit(pending.intentSender)
                }
            }
            // The outcome arrives through UpdateInstallReceiver.
            Log.info("app update: handed to Android's installer")
        } catch (e: Exception) {
            Log.warn("app update: install: ${e.message}")
            // Counted against the newest version shown in ui, and not at all when none is known
            // (0).
            val f = _ui.value.newestCode
            if (f > 0) failed(f)
            _ui.value = _ui.value.copy(phase = Phase.Failed, error = e.message ?: "")
            working = false
            refresh()
        }
    }

    /**
     * Action of the broadcast intent handed to the installer session, addressed to
     * UpdateInstallReceiver in this package.
     */
    private const val ACTION_INSTALLED = "com.calvetor.np2900w.UPDATE_INSTALLED"

    /**
     * Takes the installer's status, message and confirmation intent. Pending user action leaves
     * working set, since the install goes on after the user confirms.
     */
    internal fun installStatus(ctx: Context, status: Int, message: String?, confirm: Intent?) {
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user's confirmation: show its screen.
            if (confirm != null) runCatching {
                // NEW_TASK is added because ctx need not be an Activity.
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Log.warn("app update: confirm screen: ${it.message}") }
            return
        }
        // Success only logs; phase and working are left as they are.
        if (status == PackageInstaller.STATUS_SUCCESS) { Log.info("app update: installed"); return }
        // A declined confirmation is not counted as a failure and returns the phase to Idle, so
        // the user can tap again.
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            Log.info("app update: install not confirmed")
            working = false
            _ui.value = _ui.value.copy(phase = Phase.Idle)
            return
        }
        // Every other status counts a failure against the newest version shown, clears working and
        // recomputes the gate.
        val f = _ui.value.newestCode
        Log.warn("app update: install failed ($status): $message")
        if (f > 0) failed(f)
        working = false
        _ui.value = _ui.value.copy(phase = Phase.Failed, error = message ?: "status $status")
        refresh()
    }

    /**
     * Only logs a declined or failed Play flow; no state changes.
     */
    fun playResult(ok: Boolean) {
        if (!ok) Log.info("app update: Google Play update not taken")
    }

    /**
     * 30 minutes is 1,800,000 ms.
     */
    private const val CHECK_EVERY_MS = 30 * 60 * 1000L
}
