package com.calvetor.np2900w.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.core.FwChannel
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.core.sha256Hex
import com.calvetor.np2900w.stubs.AppHost.Companion.waitForText
import com.calvetor.np2900w.stubs.AppHost.Companion.waitUntil
import com.calvetor.np2900w.stubs.StandInPrinter
import com.calvetor.np2900w.stubs.StandInRelease
import com.calvetor.np2900w.ui.L10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Printer firmware from the Printer tab, against the stand-in release server and printer. The
 * app's FwManager lives once per JVM: the refused manifest runs first (names in order).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FirmwareTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun a_forgedManifestIsRefusedAndNothingOffered() {
        StandInRelease("127.0.0.80").start().use { server ->
        StandInPrinter("127.0.0.81", tmp.newFolder()).start().use { printer ->
            publish(server, "2.4.0", "Faster first page")
            // A signature by the release key, but over other bytes than the manifest served.
            server.put("np2900w/firmware/latest/manifest.json.sig", server.sign("{}".toByteArray()))
            open(printer) {
                refresh(printer)
                waitForText(rule, L10n.t("fw.check.failed"))
                assertTrue(FwManager.ui.value.releases.isEmpty())
                assertTrue(rule.onAllNodesWithText("→ 2.4.0", substring = true).fetchSemanticsNodes().isEmpty())
                assertFalse(FwManager.forced)
            }
        }
        }
    }

    @Test
    fun b_updateFromThePrinterTabOrTheForcedGateAndCancelTheDownload() {
        StandInRelease("127.0.0.80").start().use { server ->
        StandInPrinter("127.0.0.82", tmp.newFolder()).start().use { printer ->
            val size = publish(server, "2.4.0", "Faster first page")
            // The requirement lifted for this printer and version: offered on the card, not forced.
            Driver.settings.fwNotForced = "${printer.serial}|2.4.0"
            server.rate = size / 4
            open(printer) {
                refresh(printer)
                tap("2.3.0 → 2.4.0", L10n.t("fw.update"))
                confirm("Faster first page")
                tap(L10n.f("fw.downloading", 0).substringBefore("0"), L10n.t("fw.cancel"))
                waitForText(rule, L10n.t("fw.err.canceled"))
                assertEquals("2.3.0", printer.firmware)

                server.rate = 0
                tap(L10n.t("fw.err.canceled"), L10n.t("fw.update"))
                confirm("Faster first page")
                waitForText(rule, L10n.f("fw.done", "2.4.0"), 60_000)
                assertEquals("2.4.0", printer.firmware)

                // A release not lifted is required once its file is fetched: the forced gate names the printer as its card does, and its Update runs the same update.
                publish(server, "2.5.0", "Quieter feed")
                refresh(printer)
                waitForText(rule, L10n.f("fw.force.body", "NP2900W-${printer.serial.takeLast(4)}", "2.4.0", "2.5.0").substringBefore(" -"))
                tap(L10n.t("fw.force.title"), L10n.t("fw.force.update"))
                waitForText(rule, L10n.f("fw.done", "2.5.0"), 60_000)
                assertEquals("2.5.0", printer.firmware)
            }
        }
        }
    }

    /** Publishes [version] on the 4 MB channel: its image and its manifest (signed as served). */
    private fun publish(server: StandInRelease, version: String, notes: String): Int {
        val image = "NP2900W-FW:$version\n".toByteArray() + ByteArray(256 * 1024)
        val file = "np2900w-$version.bin"
        server.put("np2900w/firmware/v$version/$file", image)
        server.put("np2900w/firmware/latest/manifest.json", ("{\"product\":\"NP2900W\",\"version\":\"$version\",\"file\":\"$file\"," +
            "\"sha256\":\"${sha256Hex(image)}\",\"size\":${image.size},\"notes\":\"$notes\"}").toByteArray())
        return image.size
    }

    /** The app from its start on the Printer tab, its printer [printer], the vendor's names pointed at the stand-in server. */
    private fun open(printer: StandInPrinter, body: () -> Unit) {
        RemoteNet.vendorAt = "127.0.0.80:80"
        // The app's Driver lives once per JVM: the settings it reads are those of its first context.
        Driver.init(ctx)
        Driver.settings.run { printerSerial = printer.serial; printerIp = printer.addr }
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", 1)).use { body() }
    }

    /** ⟳ on the firmware line, once [printer] shows and the check from the start has ended (the 8 MB channel has nothing). */
    private fun refresh(printer: StandInPrinter) {
        waitUntil(rule) { Driver.board.value?.serial == printer.serial && FwChannel.WIFI_8M in FwManager.ui.value.empty && !FwManager.ui.value.checking }
        rule.onNodeWithContentDescription(L10n.t("fw.refresh.tip")).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The confirm dialog names the release's notes; OK. */
    private fun confirm(notes: String) {
        waitUntil(rule) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(org.robolectric.Shadows.shadowOf(d).message.contains(notes))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }


    /** Once [line] shows, taps [button]. */
    private fun tap(line: String, button: String) {
        waitForText(rule, line)
        rule.onAllNodesWithText(button)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

}
