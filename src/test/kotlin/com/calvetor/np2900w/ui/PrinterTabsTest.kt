package com.calvetor.np2900w.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.MachineFault
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.AppHost.Companion.shown
import com.calvetor.np2900w.stubs.AppHost.Companion.tap
import com.calvetor.np2900w.stubs.AppHost.Companion.waitForText
import com.calvetor.np2900w.stubs.AppHost.Companion.waitUntil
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
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * The Printer and Status tabs as a user runs them, against two stand-in printers: find and choose,
 * rename, Tray OK, out of paper, cancel, forget. One story, since the app's Driver lives once per JVM.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterTabsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun findChooseRenameTrayOkCancelForget() {
        val pages = tmp.newFolder()
        StandInPrinter("127.0.0.34", tmp.newFolder()).start().use { one ->
        StandInPrinter("127.0.0.35", pages).start().use { two ->
            two.name = "Second"
            AppHost.savePrinter(ctx, one)
            AppHost.wifiOnLoopback(ctx, "127.0.0.33/29")
            ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", 1)).use {
                // Find and choose: the sweep lists both printers in the picker; the second one is chosen.
                waitForText(rule, one.serial.takeLast(4))
                rule.mainClock.advanceTimeBy(3_000)   // the splash plays out
                // The picker ignores a tap within 400 ms of the system's clock start; a phone is up longer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                tap(rule, L10n.t("printer.current").trimEnd(':'))
                waitForText(rule, two.serial)
                waitForText(rule, one.serial)
                tap(rule, two.serial, substring = true)
                waitUntil(rule) { Driver.settings.printerSerial == two.serial }
                tap(rule, L10n.t("nav.jobs"))
                waitForText(rule, "Second")
                waitForText(rule, L10n.t("hero.ready"))

                // Rename: an empty name gives the printer its own back; a new one is kept by the printer and shown.
                tap(rule, L10n.t("nav.printer"))
                for (name in listOf("", "Kitchen")) {
                    tapIcon(L10n.t("printer.rename"))
                    waitForText(rule, L10n.t("printer.rename.save"))
                    rule.onNode(hasSetTextAction()).performTextClearance()
                    if (name.isNotEmpty()) rule.onNode(hasSetTextAction()).performTextInput(name)
                    tap(rule, L10n.t("printer.rename.save"))
                    waitUntil(rule) { two.name == name }
                    waitUntil(rule) { rule.onAllNodesWithText(L10n.t("printer.rename.save")).fetchSemanticsNodes().isEmpty() }
                    waitUntil(rule) { shown(rule, "Second") == 0 }
                }
                waitForText(rule, "Kitchen")

                // Tray OK: the printer holds for its tray, Tray OK on Status frees it, and it prints on.
                tap(rule, L10n.t("nav.jobs"))
                two.trayGate = true
                tap(rule, L10n.t("tray.ok"))
                waitUntil(rule) { !two.trayGate }
                val printed = print("after tray")
                waitUntil(rule) { printed().state == JobState.Printed }
                assertTrue(pages.list()!!.any { it.endsWith("-page1.png") })

                // Out of paper: a job sent waits in the printer's queue, one row on Status, and the Bell
                // tells of it; paper loaded, it prints.
                two.fault = MachineFault.Paper
                val held = print("held")
                waitUntil(rule) { held().stateKey == "state.paper" && Driver.board.value?.queue?.any { it.id != 0L } == true }
                waitUntil(rule) { shown(rule, "  —  held") > 0 }
                rule.mainClock.advanceTimeBy(2_000)
                assertEquals(1, shown(rule, "  —  held"))
                rule.tap(rule.header(1))
                waitForText(rule, L10n.f("bell.hand", "Kitchen"))
                waitForText(rule, "  ·  held")   // the notice names the job
                rule.tap(rule.header(1))
                two.fault = MachineFault.None
                waitUntil(rule) { held().state == JobState.Printed }

                // Cancel: a long job, canceled from the Status tab while it prints, ends canceled.
                val long = print("long", 30)
                waitForText(rule, "/30")   // the bar with its page count and Cancel
                tap(rule, L10n.t("job.cancel"))
                waitUntil(rule) { long().state == JobState.Canceled }

                // Forget: the printer goes, and with it its job in flight and the one queued behind.
                val running = print("running", 30)
                val queued = print("queued")
                tap(rule, L10n.t("nav.printer"))
                tapIcon(L10n.t("printer.forget"))
                waitUntil(rule) { ShadowAlertDialog.getLatestAlertDialog() != null }
                (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                waitForText(rule, L10n.t("printer.none.title"))
                assertFalse(Driver.settings.hasPrinter)
                waitUntil(rule) { running().state == JobState.Canceled && queued().state == JobState.Canceled }
            }
        }
        }
    }

    /** Hands a PDF to the chosen printer, as the sheet's Print does; returns a look at its record. */
    private fun print(name: String, pages: Int = 1): () -> JobRecord {
        val before = Driver.jobs.value.map { it.id }.toSet()
        AppHost.printPdf(ctx, name, pages)
        waitUntil(rule) { Driver.jobs.value.any { it.id !in before } }
        val id = Driver.jobs.value.first { it.id !in before }.id
        return { Driver.jobs.value.first { it.id == id } }
    }

    private fun tapIcon(label: String) {
        waitUntil(rule) { rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(label).performClick()
    }

}
