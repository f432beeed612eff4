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
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.StandInPrinter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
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
import java.io.File
import java.time.Duration

/**
 * The Printer and Status tabs as a user runs them, against two stand-in printers: find and choose,
 * rename, Tray OK, cancel, forget. One story, since the app's Driver lives once per JVM.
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
                see(one.serial.takeLast(4))
                rule.mainClock.advanceTimeBy(3_000)   // the splash plays out
                // The picker ignores a tap within 400 ms of the system's clock start; a phone is up longer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                tap(L10n.t("printer.current").trimEnd(':'))
                see(two.serial)
                see(one.serial)
                tap(two.serial, substring = true)
                until { Driver.settings.printerSerial == two.serial }
                tap(L10n.t("nav.jobs"))
                see("Second")
                see(L10n.t("hero.ready"))

                // Rename: an empty name is refused, a new one is kept by the printer and shown.
                tap(L10n.t("nav.printer"))
                tapIcon(L10n.t("printer.rename"))
                see(L10n.t("printer.rename.save"))
                rule.onNode(hasSetTextAction()).performTextClearance()
                tap(L10n.t("printer.rename.save"))
                see(L10n.t("printer.rename.bad"))
                assertEquals("Second", two.name)
                rule.onNode(hasSetTextAction()).performTextInput("Kitchen")
                tap(L10n.t("printer.rename.save"))
                until { two.name == "Kitchen" }
                until { rule.onAllNodesWithText(L10n.t("printer.rename.save")).fetchSemanticsNodes().isEmpty() }
                see("Kitchen")

                // Tray OK: the printer holds for its tray, Tray OK on Status frees it, and it prints on.
                tap(L10n.t("nav.jobs"))
                two.trayGate = true
                tap(L10n.t("tray.ok"))
                until { !two.trayGate }
                val printed = print("after tray")
                until { printed().state == JobState.Printed }
                assertTrue(pages.list()!!.any { it.endsWith("-page1.png") })

                // Cancel: a long job, canceled from the Status tab while it prints, ends canceled.
                val long = print("long", 30)
                see("/30")   // the bar with its page count and Cancel
                tap(L10n.t("job.cancel"))
                until { long().state == JobState.Canceled }

                // Forget: the printer goes, and with it its job in flight and the one queued behind.
                val running = print("running", 30)
                val queued = print("queued")
                tap(L10n.t("nav.printer"))
                tapIcon(L10n.t("printer.forget"))
                until { ShadowAlertDialog.getLatestAlertDialog() != null }
                (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                see(L10n.t("printer.none.title"))
                assertFalse(Driver.settings.hasPrinter)
                until { running().state == JobState.Canceled && queued().state == JobState.Canceled }
            }
        }
        }
    }

    /** Hands a PDF to the chosen printer, as the sheet's Print does; returns a look at its record. */
    private fun print(name: String, pages: Int = 1): () -> JobRecord {
        val f = File(ctx.cacheDir, "$name.pdf")
        PDDocument().use { d -> repeat(pages) { d.addPage(PDPage(PDRectangle.A4)) }; d.save(f) }
        val before = Driver.jobs.value.map { it.id }.toSet()
        FilePrint.submit(FilePrint.Picked(PaperFit.Kind.Pdf, name, listOf(f), pages), null, 1)
        until { Driver.jobs.value.any { it.id !in before } }
        val id = Driver.jobs.value.first { it.id !in before }.id
        return { Driver.jobs.value.first { it.id == id } }
    }

    private fun see(text: String) =
        until { rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String, substring: Boolean = false) {
        see(text)
        rule.onAllNodesWithText(text, substring)[0].performClick()
    }

    private fun tapIcon(label: String) {
        until { rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(label).performClick()
    }

    /** Waits as AppHost.waitForText does; on a time-out, prints the app's log and the screens. */
    private fun until(cond: () -> Boolean) = try {
        rule.mainClock.autoAdvance = false
        rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(100); cond() }
    } catch (e: Throwable) {
        println(Driver.logFile.readText())
        println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
        throw e
    }
}
