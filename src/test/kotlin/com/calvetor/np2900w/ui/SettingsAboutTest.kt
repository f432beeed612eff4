package com.calvetor.np2900w.ui

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.PrintSettings
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.StandInPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Job 13: the Settings tab, its shift calibration kept in the printer, Save and Reset. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // the whole tab on screen: the clock is moved by hand, so nothing scrolls
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun savedShiftReachesThePrinterAndShowsAgainResetRestoresDefaults() {
        // The printer gets a fresh folder, and use stops it only after both launches, so the
        // second launch still finds the calibration that the first one stored.
        StandInPrinter("127.0.0.43", tmp.newFolder()).start().use { p ->
            AppHost.savePrinter(ctx, p)
            // This is a lambda, so each call launches a new MainActivity; the extra tab 2 opens it
            // on Settings.
            val settingsTab = { ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", 2)) }
            val field = { i: Int -> rule.onAllNodes(hasSetTextAction())[i] }   // shift down, shift right, white point, …
            val save = { rule.tap(rule.onNodeWithText(L10n.t("settings.save"))) }
            settingsTab().use { try {
                    rule.start(p.serial.takeLast(4))
                    field(1).performTextReplacement("abc"); save()
                    // "abc" is not a number, and saving it puts a "?" on the screen.
                    rule.waitFor { rule.onAllNodesWithText("?").fetchSemanticsNodes().isNotEmpty() }
                    field(1).performTextReplacement("25"); save()
                    // 25 parses as a number, yet the calibration reports failure.
                    rule.waitFor { rule.shows(L10n.f("settings.cal.failed", "")) }
                    field(1).performTextReplacement("1.5"); field(0).performTextReplacement("-0.5")
                    field(2).performTextReplacement("200"); save()
                    // The printer keeps hundredths, with field 1's value first: 1.5 becomes 150
                    // and -0.5 becomes -50.
                    rule.waitFor { p.cal == (150 to -50) }
                    rule.waitFor { rule.shows(L10n.t("settings.saved")) }
                    // The white point is not part of the printer's pair; it lands in
                    // Driver.settings instead.
                    assertEquals(200, Driver.settings.whitePoint)
            } catch (e: Throwable) { dump(e) } }
            settingsTab().use { try {
                    rule.start(p.serial.takeLast(4))
                    // The new activity must show all three saved values. runCatching turns a
                    // failed assert into false, so waitFor keeps looking.
                    rule.waitFor { runCatching { field(1).assert(hasText("1.5")); field(0).assert(hasText("-0.5")); field(2).assert(hasText("200")) }.isSuccess }
                    rule.tap(rule.onNodeWithText(L10n.t("settings.reset")))
                    // Reset asks for confirmation first, and the dialog's positive button gives
                    // it.
                    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    shadowOf(Looper.getMainLooper()).idle()   // the dialog hands the click on through its handler
                    // The Compose clock is moved by hand so that the reset's effect reaches the
                    // screen.
                    rule.mainClock.advanceTimeBy(500)
                    assertEquals(PrintSettings().whitePoint, Driver.settings.whitePoint)
                    rule.waitFor { rule.shows(L10n.t("settings.reset.done")) }
                    // The white-point field shows the default value again.
                    field(2).assert(hasText(PrintSettings().whitePoint.toString()))
                    rule.tap(rule.onNodeWithText(L10n.t("settings.notify.error")))
                    assertFalse(Driver.settings.notifyOnPrint)
                    rule.tap(rule.onNodeWithText(L10n.t("settings.openonprint")))
                    assertTrue(Driver.settings.openOnPrint)
                    // Turning open-on-print on starts the system's overlay-permission screen. The
                    // test reads that intent from the application's queue of started activities.
                    assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        shadowOf(ctx as Application).nextStartedActivity.action)
            } catch (e: Throwable) { dump(e) } }
        }
    }

    /**
     * Returns Nothing because it always rethrows e, after printing its stack trace, the full
     * unmerged semantics tree and the app log. Each print is wrapped in runCatching, so a failure
     * while printing cannot hide e.
     */
    private fun dump(e: Throwable): Nothing {
        e.printStackTrace(System.out)
        println(runCatching { rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE) }.getOrNull())
        println(runCatching { Driver.logFile.readText() }.getOrNull())
        throw e
    }
}

/** Job 14: the About tab's version, the run's log lines, and Share log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // the whole tab on screen
class AboutTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun showsTheVersionAndTheLogAndSharesIt() {
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use {
            rule.start(L10n.t("nav.about"))
            rule.tap(rule.onNodeWithText(L10n.t("nav.about"), useUnmergedTree = true))
            // The about line, formatted with version 3.1.0, must appear on the screen.
            rule.waitFor { rule.shows(L10n.f("about.app", "3.1.0")) }
            assertFalse(rule.shows("{0}"))   // every version placeholder is filled
            rule.tap(rule.onNodeWithText(L10n.t("about.log.show")))
            rule.waitFor { rule.shows(" I start (") }
            rule.tap(rule.onNodeWithText(L10n.t("log.share")))
            val chooser = shadowOf(ctx as Application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the actual share intent in EXTRA_INTENT; the non-null assertion
            // fails the test if that intent is absent.
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The shared text carries the same log line that the screen showed.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" I start ("))
        }
    }
}
