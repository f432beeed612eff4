/*
 * Each test launches MainActivity with a StandInPrinter saved as the app's printer, then checks
 * the Compose tree through L10n texts, so the assertions hold in any UI language. withPrinter
 * starts the printer in a fresh temporary folder, saves it through AppHost, and closes it once the
 * body ends. The tests wait for the printer's name or the version text before asserting. The
 * auto-close tests then pass real time while running the main looper, and read the result from
 * Robolectric's isTaskMovedToBack.
 */
package com.calvetor.np2900w

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.StandInPrinter
import com.calvetor.np2900w.ui.L10n
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's start: the root screen, the tab extra, and the window that closes by itself. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun opensOnStatusWithHeaderTabsAndThePrinter() = withPrinter {
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use {
            // Waiting for the printer's name means the screen has loaded before anything is
            // asserted.
            AppHost.waitForText(rule, "NP2900W-0003")
            rule.onNodeWithText(L10n.t("hero.ready"), substring = true).assertExists()
            listOf("nav.jobs", "nav.printer", "nav.settings", "nav.about").forEach {
                rule.onNodeWithText(L10n.t(it), useUnmergedTree = true).assertExists()
            }
            // With no tab extra, the selected tab is the one labelled nav.jobs.
            assertSelectedTab("nav.jobs")
        }
    }

    @Test
    fun theTabExtraOpensThatTab() = withPrinter {
        // Tab 3 is About, the fourth label in the list checked above.
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", 3)).use {
            AppHost.waitForText(rule, BuildConfig.VERSION_NAME)
            assertSelectedTab("nav.about")
        }
    }

    @Test
    fun aWindowOpenedForAJobClosesWhenUntouched() = withPrinter {
        // Notifier's intent for a job that opened the app by itself.
        val auto = Intent(ctx, MainActivity::class.java).putExtra("tab", 0).putExtra("auto", true)
        ActivityScenario.launch<MainActivity>(auto).use { s ->
            AppHost.waitForText(rule, "NP2900W-0003")
            // 3 seconds gives 12 steps of 250 ms.
            waitSeconds(3)
            s.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack) }
        }
    }

    @Test
    fun aTouchedWindowStays() = withPrinter {
        val auto = Intent(ctx, MainActivity::class.java).putExtra("tab", 0).putExtra("auto", true)
        // The touch is sent before the screen shows, so it comes before the wait starts.
        ActivityScenario.launch<MainActivity>(auto).use { s ->
            s.onActivity { it.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)) }
            AppHost.waitForText(rule, "NP2900W-0003")
            waitSeconds(3)
            s.onActivity { assertFalse("a touched window stays", shadowOf(it).isTaskMovedToBack) }
        }
    }

    /** The window's watchdog counts on the wall clock: real time passes, and the main looper runs. */
    private fun waitSeconds(n: Int) = repeat(n * 4) {
        // Sleeping and then idling for the same 250 ms moves the real clock and the looper's clock
        // together.
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /**
     * The node must carry the label and be selected at once, so a selected tab with another label
     * fails.
     */
    private fun assertSelectedTab(key: String) = rule.onNode(hasText(L10n.t(key)) and isSelected()).assertExists()

    /**
     * The printer is closed after the body, even when an assertion throws.
     */
    private fun withPrinter(body: () -> Unit) =
        StandInPrinter("127.0.0.3", tmp.newFolder()).start().use { AppHost.savePrinter(ctx, it); body() }
}
