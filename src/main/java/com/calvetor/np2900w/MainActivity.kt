/*
 * Runs the app's single screen: onCreate sets up Driver and L10n, starts a 250 ms loop that feeds
 * job failures and running-job state into StatusWindowPolicy, and composes Root with its tabs,
 * header panels, print sheet and gates. Picking files goes from pickFiles to loadPicked, which
 * loads on the IO dispatcher and puts the result in picked for PrintSheet. loadGen, sheetOpen and
 * prepCancel decide whether a finishing load is still wanted or must be discarded. Resume and
 * pause switch printer watching on and off, and touches and leave hints feed the same auto-close
 * policy.
 */
package com.calvetor.np2900w

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.calvetor.np2900w.app.AppUpdater
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.app.FwManager
import com.calvetor.np2900w.core.JobGroups
import com.calvetor.np2900w.core.OfficeDocs
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.StatusWindowPolicy
import com.calvetor.np2900w.core.UpdateGate
import com.calvetor.np2900w.core.WindowAction
import com.calvetor.np2900w.core.WindowPlace
import com.calvetor.np2900w.office.CancelFlag
import com.calvetor.np2900w.ui.AboutScreen
import com.calvetor.np2900w.ui.BellPanel
import com.calvetor.np2900w.ui.CloudStatus
import com.calvetor.np2900w.ui.DuplexPopup
import com.calvetor.np2900w.ui.FwForceGate
import com.calvetor.np2900w.ui.FwForceText
import com.calvetor.np2900w.ui.Header
import com.calvetor.np2900w.ui.JobsPanel
import com.calvetor.np2900w.ui.Join
import com.calvetor.np2900w.ui.JoinDialog
import com.calvetor.np2900w.ui.L10n
import com.calvetor.np2900w.ui.LangPanel
import com.calvetor.np2900w.ui.Panel
import com.calvetor.np2900w.ui.PrintSheet
import com.calvetor.np2900w.ui.PrinterScreen
import com.calvetor.np2900w.ui.SettingsScreen
import com.calvetor.np2900w.ui.Splash
import com.calvetor.np2900w.ui.SplashGate
import com.calvetor.np2900w.ui.StatusLogic
import com.calvetor.np2900w.ui.StatusScreen
import com.calvetor.np2900w.ui.TabIcons
import com.calvetor.np2900w.ui.TabStrip
import com.calvetor.np2900w.ui.readPicture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * The loaded files shown by the sheet; a load only sets it while its generation is current and
     * the sheet is open, and dropSheet discards it.
     */
    private val picked = mutableStateOf<FilePrint.Picked?>(null)

    /** True while the sheet is open. */
    private val sheetOpen = mutableStateOf(false)

    /** Generation of the current load; a result from an older one is dropped. */
    private var loadGen = 0

    /**
     * Goes through the back dispatcher so the BackHandler that Root registers while the sheet is
     * open gets the event and runs dropSheet, the same path a system back takes.
     */
    private fun closeSheet() {
        onBackPressedDispatcher.onBackPressed()
    }

    /** The progress line of the load in flight, null when none runs. */
    private val preparing = mutableStateOf<String?>(null)

    /** The cancel token for the load in flight. */
    private var prepCancel: CancelFlag? = null

    /** Job ids already seen failed, so only a fresh failure is reported. */
    private var failedSeen = emptySet<String>()

    /** The Join page's state. */
    val join = Join()

    /** The auto-close policy. */
    private val autoClose = StatusWindowPolicy()

    /** The auto-close countdown, null = hidden. */
    private val secondsLeft = mutableStateOf<Int?>(null)

    /** The active tab; the auto-close watchdog reads it. */
    private val tabState = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Driver comes first because the next line reads the saved language from Driver.settings.
        Driver.init(this)
        L10n.init(Driver.settings.language)
        FilePrint.sweep(applicationContext)
        takeExtras(intent)
        // The splash length depends on whether a splash already played in this process, whether
        // the activity is being recreated and whether the intent has the auto extra; null means no
        // splash, and played is set right after so later creations see it.
        val splashMs = SplashGate.lengthFor(!SplashGate.played, savedInstanceState != null, intent.getBooleanExtra("auto", false), false)
        SplashGate.played = true
        lifecycleScope.launch {
            // The loop runs only while the activity is started; it is cancelled on stop and starts
            // again on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    val now = System.currentTimeMillis()
                    val jobs = Driver.jobs.value
                    // Example: failedSeen holds {a} and this tick finds {a, b}, so {b} is new and
                    // jobFailed is called once; the next tick finds {a, b} again and the
                    // difference is empty.
                    val failed = jobs.filter { it.state == JobState.Failed }.map { it.id }.toSet()
                    // Only a failure not seen on an earlier tick counts.
                    if ((failed - failedSeen).isNotEmpty()) {
                        autoClose.jobFailed()
                    }
                    // Replacing rather than adding means a failed job that leaves the list drops
                    // out of failedSeen.
                    failedSeen = failed
                    // The arguments are the time, the fixed Shown place, whether any job is still
                    // unfinished, and whether the Status tab is active.
                    val action = autoClose.tick(
                        now,
                        WindowPlace.Shown,
                        jobs.any { !it.isTerminal },
                        tabState.intValue == 0,
                    )
                    // Refreshed on every tick, so the countdown text changes at most 250 ms late;
                    // null hides it.
                    secondsLeft.value = autoClose.secondsLeft(now)
                    if (action == WindowAction.Close) {
                        secondsLeft.value = null
                        Log.info("status screen: closed (nothing touched it, printing done)")
                        // Sends the whole task behind other apps; the activity is not finished.
                        moveTaskToBack(true)
                    }
                    delay(250L)
                }
            }
        }
        setContent {
            var panel by remember { mutableStateOf(Panel.entries.first()) }
            // Keyed on panel, so notices are marked seen each time the Bell panel becomes the open
            // one.
            LaunchedEffect(panel) {
                if (panel == Panel.Bell) {
                    Driver.notices.markAllSeen()
                }
            }

            val upd by AppUpdater.ui.collectAsState()
            // Keyed on the gate, so this runs only when the gate value changes, not on every
            // update state.
            LaunchedEffect(upd.gate) {
                // A blocking update closes an open sheet.
                if (upd.gate == UpdateGate.Block && sheetOpen.value) {
                    closeSheet()
                }
            }

            // The directory watch lives as long as this content is composed; WatchDisposer closes
            // it, and a null watch is allowed.
            DisposableEffect(Unit) {
                val w = Driver.directory.watch()
                WatchDisposer(w)
            }

            val rootView = LocalView.current
            // Keeps the screen on while the content is shown; the flag is cleared on dispose or
            // when the root view changes.
            DisposableEffect(rootView) {
                rootView.keepScreenOn = true
                KeepScreenOnDisposer(rootView)
            }

            val dir = if (L10n.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
            CompositionLocalProvider(LocalLayoutDirection provides dir) {
                Root(panel, { panel = it }, upd)
                // Drawn after Root inside the same provider, so the splash covers it until its
                // callback clears the flag.
                var splash by remember { mutableStateOf(splashMs != null) }
                if (splash) Splash(remember { mutableStateOf(splashMs == SplashGate.SHORT_MS) }, false) { splash = false }
            }
        }
    }

    /** The root screen: header, tabs, the header's panels, the sheet, the gates and the prompts. */
    @Composable
    private fun Root(panel: Panel, setPanel: (Panel) -> Unit, upd: AppUpdater.Ui) {
        val board by Driver.board.collectAsState()
        val state by Driver.state.collectAsState()
        val jobs by Driver.jobs.collectAsState()
        // Read only to subscribe: a change in rev, dirRev or forceRev recomposes Root, which then
        // reads Driver and FwManager properties that are not state themselves.
        Driver.rev.collectAsState().value
        Driver.dirRev.collectAsState().value
        val fw by FwManager.ui.collectAsState()
        FwManager.forceRev.collectAsState().value
        val s = Driver.settings
        val nameOf = { sn: String -> Driver.directory.nameOf(sn) }
        // Groups are rebuilt on each recomposition; the badge count and hand flag come from them.
        val groups = JobGroups.build(jobs, s.printerSerial, nameOf)
        val (jobsCount, jobsHand) = JobGroups.badge(groups)
        // The serial the Jobs panel should reveal; the Bell panel sets it, and opening Jobs from
        // the header clears it.
        var reveal by remember { mutableStateOf<String?>(null) }
        // Tapping the open panel's button closes it, while another button switches panels; for
        // example, with Jobs open, tapping Jobs gives Panel.None.
        val toggle = { p: Panel -> setPanel(if (panel == p) Panel.None else p) }
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Header(SplashGate.RIGHTS, L10n.languages.first { it.first == L10n.code }.second, L10n.code,
                jobsCount, jobsHand, Driver.notices.unseen(),
                onJobs = { reveal = null; toggle(Panel.Jobs) }, onBell = { toggle(Panel.Bell) }, onLang = { toggle(Panel.Lang) },
                onBackground = { setPanel(Panel.None) })
            // Tab indices 0 to 3 follow the label order and the when below; a tab change calls
            // watch again, since only tab 0 watches the printer.
            TabStrip(listOf("nav.jobs", "nav.printer", "nav.settings", "nav.about").map(L10n::t), tabState.intValue,
                listOf(TabIcons.STATUS, TabIcons.PRINTER, TabIcons.SETTINGS, TabIcons.ABOUT)) {
                tabState.intValue = it
                watch(true)
                setPanel(Panel.None)
            }
            // Takes the height left under the header and tabs; the screen, the open panel and the
            // countdown are stacked in this box.
            Box(Modifier.weight(1f)) {
                when (tabState.intValue) {
                    0 -> StatusScreen(
                        StatusLogic.build(s.hasPrinter, s.printerHost, s.printerIp, board, state, jobs, Driver.userName,
                            s.printSettings().waitForPrinterMinutes, s.printerSerial, board?.name ?: "", CloudStatus.of(board)),
                        onCancel = Driver::cancel, onHeroTap = ::pickToPrint, fileButton = L10n.t("file.title"),
                        onContinue = { Driver.continueDuplex(it) },
                        onTrayOk = { lifecycleScope.launch { checkTrayOk(s.printerSerial) } },
                    )
                    1 -> PrinterScreen(board, state, jobs, onJoin = { join.start() })
                    2 -> SettingsScreen()
                    else -> AboutScreen { AppUpdater.update(this@MainActivity, playUpdate) }
                }
                when (panel) {
                    // When printAgain answers ChooseElsewhere, the job is reopened in the print
                    // sheet through printElsewhere.
                    Panel.Jobs -> JobsPanel(groups, nameOf, 360.dp, 520.dp, reveal, Driver::cancel,
                        onRetry = { r -> if (Driver.printAgain(r.id) == Driver.Again.ChooseElsewhere) printElsewhere(r) },
                        onDismiss = { Driver.dismiss(it) })
                    Panel.Bell -> BellPanel(Driver.notices, 360.dp, 520.dp) { sn -> reveal = sn; setPanel(Panel.Jobs) }
                    // The second argument is true while no language has been saved; a choice is
                    // saved, the strings reload and the panel closes.
                    Panel.Lang -> LangPanel(L10n.code, s.language.isEmpty()) { code ->
                        s.language = code
                        L10n.init(code)
                        setPanel(Panel.None)
                    }
                    else -> {}
                }
                secondsLeft.value?.let {
                    BasicText(L10n.f("window.autohide", it), Modifier.align(Alignment.BottomCenter).padding(12.dp))
                }
            }
        }
        // Only the first job that is flipping and not finished gets the duplex prompt.
        jobs.firstOrNull { it.flipping && !it.isTerminal }?.let { r -> DuplexPopup { Driver.continueDuplex(r.id) } }
        if (sheetOpen.value) {
            // Composed only while the sheet is open, so back closes the sheet and discards its
            // load instead of leaving the activity.
            BackHandler { dropSheet() }
            // onPrinted clears picked and closes the sheet directly, without the cancel and
            // discard done by dropSheet.
            PrintSheet(picked.value, preparing.value, onPrinted = { picked.value = null; sheetOpen.value = false }, onClose = ::closeSheet)
        }
        JoinDialog(join) { pickPicture.launch("image/*") }
        if (FwManager.forced) {
            FwForceGate(FwForceText.look(fw, s.printerSerial, board?.displayName ?: "", FwManager.printerVersion(),
                FwManager.manifest()?.version ?: "", FwManager.printerUpdating, FwManager.waiting) { FwManager.errorText(fw) },
                onUpdate = FwManager::updateNowOrWhenFree)
        }
        if (upd.gate == UpdateGate.Block) {
            // Fully qualified because the UpdateGate name imported above is the core gate value,
            // not this composable.
            com.calvetor.np2900w.ui.UpdateGate(upd, onUpdate = { AppUpdater.update(this, playUpdate) },
                onAllow = { AppUpdater.openPermission(this) })
        }
    }

    /** Opens the file picker; what is picked opens the sheet. */
    private fun pickToPrint() = pickFiles.launch(arrayOf("application/pdf", "image/*") + OfficeDocs.mimeExt.keys)

    /**
     * An empty selection changes nothing; otherwise the previous load is cancelled and the sheet
     * opens empty, so the progress line shows. Example: loadGen 3 becomes 4, and a late result
     * from load 3 is discarded.
     */
    private val pickFiles =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            prepCancel?.cancel()
            val flag = CancelFlag().also { prepCancel = it }
            picked.value = null
            sheetOpen.value = true
            loadPicked(++loadGen, uris, flag)
        }

    /** Closes the sheet and discards what was loaded for it. */
    private fun dropSheet() {
        // Closing first means a load that finishes later sees a closed sheet and discards its own
        // result; loadGen is left alone.
        sheetOpen.value = false
        prepCancel?.cancel()
        prepCancel = null
        picked.value?.discard()
        picked.value = null
    }

    private val playUpdate =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            // Passes only whether the update flow returned RESULT_OK.
            AppUpdater.playResult(it.resultCode == RESULT_OK)
        }

    override fun onResume() {
        super.onResume()
        AppUpdater.resumed()
        // The firmware check timer: the first resume starts it, each later one checks if stale.
        FwManager.start()
        // Paired with stopWatching in onPause, so watching runs only while the activity is
        // resumed.
        Driver.startWatching()
        watch(true)
    }

    override fun onPause() {
        super.onPause()
        Driver.stopWatching()
        watch(false)
    }

    /** While the app is in front on the Status tab, its printer is the one the user watches. */
    private fun watch(front: Boolean) {
        // Example: resumed on tab 2, the set is empty; on tab 0 it holds the saved printer serial.
        Driver.watching = if (front && tabState.intValue == 0) setOf(Driver.settings.printerSerial) else emptySet()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Extras are taken from the new intent; the intent the activity started with is not
        // replaced.
        takeExtras(intent)
    }

    /** Notifier's extras: the tab to show, and whether the app opened itself for a job. */
    private fun takeExtras(i: Intent) {
        // The tab is taken as given; any value other than 0, 1 or 2 shows About.
        if (i.hasExtra("tab")) tabState.intValue = i.getIntExtra("tab", 0)
        // An auto value of true starts the job with the window Hidden, false with it Shown.
        if (i.hasExtra("auto")) autoClose.jobStarted(if (i.getBooleanExtra("auto", false)) WindowPlace.Hidden else WindowPlace.Shown)
        // An invitation link opened with the app is held for the user to confirm.
        if (i.action == Intent.ACTION_VIEW) i.dataString?.let { join.offerLink(it) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Counts each first finger down before children see it, even if a child consumes it.
        if (ev.action == MotionEvent.ACTION_DOWN) autoClose.userTouched()
        return super.dispatchTouchEvent(ev)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Called when the user leaves the app themselves, such as pressing Home.
        autoClose.userLeft()
    }

    /**
     * Loads on the IO dispatcher and posts each progress line to the UI thread, where it is shown
     * only while gen is current and the sheet is open. When the load ends, a current gen clears
     * the progress and cancel token even if the sheet was closed. The result is kept only if gen
     * is still current and the sheet open; otherwise it is discarded. Example: load 4 ends after a
     * new pick made loadGen 5, so its result is discarded and the progress line stays with load 5.
     */
    fun loadPicked(gen: Int, uris: List<Uri>, flag: CancelFlag) {
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) {
                FilePrint.load(applicationContext, uris, flag) { line ->
                    runOnUiThread {
                        if (gen == loadGen && sheetOpen.value) {
                            preparing.value = line
                        }
                    }
                }
            }
            if (gen == loadGen) {
                preparing.value = null
                prepCancel = null
            }
            // A newer load or a closed sheet makes this result stale.
            if (gen == loadGen && sheetOpen.value) {
                picked.value = p
            } else {
                p.discard()
            }
        }
    }

    /**
     * A null uri means nothing was chosen; the picture is read off the main thread and then passed
     * to join.
     */
    private val pickPicture =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@registerForActivityResult
            lifecycleScope.launch {
                val found = withContext(Dispatchers.IO) {
                    readPicture(applicationContext, uri)
                }
                join.picture(found)
            }
        }

    /**
     * Reopens the sheet for an existing job: any file load is cancelled and the generation moves
     * on. No progress line or cancel token is set, and a null result leaves the sheet empty.
     */
    fun printElsewhere(r: JobRecord) {
        prepCancel?.cancel()
        prepCancel = null
        preparing.value = null
        picked.value = null
        sheetOpen.value = true
        val gen = ++loadGen
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) { FilePrint.fromJob(r) }
            if (gen == loadGen && sheetOpen.value) {
                picked.value = p
            } else {
                p?.discard()
            }
        }
    }

    /**
     * Closes the directory watch when the composition that opened it leaves.
     */
    private class WatchDisposer(
        private val watch: com.calvetor.np2900w.core.PrinterDirectory.Watch?,
    ) : DisposableEffectResult {
        override fun dispose() {
            watch?.close()
        }
    }

    /**
     * Clears the keep-screen-on flag that the composition set on this view.
     */
    private class KeepScreenOnDisposer(private val rootView: View) : DisposableEffectResult {
        override fun dispose() {
            rootView.keepScreenOn = false
        }
    }
}
