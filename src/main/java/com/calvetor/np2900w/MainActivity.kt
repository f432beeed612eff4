package com.calvetor.np2900w

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.calvetor.np2900w.app.AppUpdater
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.PrinterDirectory
import com.calvetor.np2900w.core.StatusWindowPolicy
import com.calvetor.np2900w.core.UpdateGate
import com.calvetor.np2900w.core.WindowAction
import com.calvetor.np2900w.core.WindowPlace
import com.calvetor.np2900w.office.CancelFlag
import com.calvetor.np2900w.ui.Panel
import com.calvetor.np2900w.ui.readPicture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private val picked = mutableStateOf<FilePrint.Picked?>(null)

    /** True while the sheet is open. */
    private val sheetOpen = mutableStateOf(false)

    /** Generation of the current load; a result from an older one is dropped. */
    private var loadGen = 0

    private fun closeSheet() {
        // Closes the sheet through a back press, the same path as the user pressing back.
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
        lifecycleScope.launch {
            // The loop runs only while started and restarts on each start; failedSeen is a field,
            // so failures seen before a stop are not reported again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    val now = System.currentTimeMillis()
                    val jobs = Driver.jobs.value
                    val failed = jobs.filter { it.state == JobState.Failed }.map { it.id }.toSet()
                    // Only a failure not seen on an earlier tick counts.
                    if ((failed - failedSeen).isNotEmpty()) {
                        autoClose.jobFailed()
                    }
                    // The seen set is replaced each tick, so an id that leaves the failed set and
                    // fails again counts as fresh.
                    failedSeen = failed
                    // Passes whether any job is still unfinished and whether the first tab is
                    // active.
                    val action = autoClose.tick(
                        now,
                        WindowPlace.Shown,
                        jobs.any { !it.isTerminal },
                        tabState.intValue == 0,
                    )
                    secondsLeft.value = autoClose.secondsLeft(now)
                    if (action == WindowAction.Close) {
                        // The countdown is hidden before the task moves to the back.
                        secondsLeft.value = null
                        Log.info("status screen: closed (nothing touched it, printing done)")
                        moveTaskToBack(true)
                    }
                    // Polls four times a second, so the countdown stays close to real time.
                    delay(250L)
                }
            }
        }
        setContent {
            var panel by remember { mutableStateOf(Panel.entries.first()) }
            LaunchedEffect(panel) {
                if (panel == Panel.Bell) {
                    // Keyed on the panel, so notices are marked seen each time the Bell panel is
                    // opened.
                    Driver.notices.markAllSeen()
                }
            }

            val upd by AppUpdater.ui.collectAsState()
            LaunchedEffect(upd.gate) {
                // A blocking update closes an open sheet.
                if (upd.gate == UpdateGate.Block && sheetOpen.value) {
                    closeSheet()
                }
            }

            DisposableEffect(Unit) {
                val w = PrinterDirectory.watch(applicationContext)
                WatchDisposer(w)
            }

            val rootView = LocalView.current
            DisposableEffect(rootView) {
                // The screen stays on while this content is composed and is released in the
                // disposer.
                rootView.keepScreenOn = true
                KeepScreenOnDisposer(rootView)
            }
        }
    }

    fun loadPicked(gen: Int, uris: List<Uri>, flag: CancelFlag) {
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) {
                FilePrint.load(applicationContext, uris, flag) { line ->
                    runOnUiThread {
                        // Progress runs on the IO thread and is posted to the main thread; lines
                        // from an older load, or after the sheet closed, are ignored.
                        if (gen == loadGen && sheetOpen.value) {
                            preparing.value = line
                        }
                    }
                }
            }
            // Only the newest load clears the progress line and cancel token, so an older load
            // finishing late cannot wipe the state of a newer one.
            if (gen == loadGen) {
                preparing.value = null
                prepCancel = null
            }
            // A newer load or a closed sheet makes this result stale.
            if (gen == loadGen && sheetOpen.value) {
                picked.value = p
            } else {
                // A result that will not be shown is discarded instead of being dropped silently.
                p.discard()
            }
        }
    }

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

    fun printElsewhere(r: JobRecord) {
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) { FilePrint.fromJob(r) }
            picked.value = p
        }
    }

    private class WatchDisposer(
        private val watch: com.calvetor.np2900w.core.PrinterDirectory.Watch?,
    ) : DisposableEffectResult {
        override fun dispose() {
            watch?.close()
        }
    }

    private class KeepScreenOnDisposer(private val rootView: View) : DisposableEffectResult {
        override fun dispose() {
            rootView.keepScreenOn = false
        }
    }
}
