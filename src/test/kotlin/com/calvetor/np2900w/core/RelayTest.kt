package com.calvetor.np2900w.core

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.RemoteKeys
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.AppHost.Companion.tap
import com.calvetor.np2900w.stubs.AppHost.Companion.waitFor
import com.calvetor.np2900w.stubs.AppHost.Companion.waitForText
import com.calvetor.np2900w.stubs.StandInPrinter
import com.calvetor.np2900w.ui.JoinFlow
import com.calvetor.np2900w.ui.L10n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO

/** A printer shared through the stand-in relay: joined from an invite link, and printed to through it. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** A stand-in printer on [addr], reached only through the stand-in relay on 127.0.0.70. */
    private fun withRelay(addr: String, block: (StandInPrinter) -> Unit) =
        StandInPrinter(addr, tmp.newFolder("pages")).start().use { p -> AppHost.throughRelay(p, "127.0.0.70") { block(p) } }


    @Test
    fun aPictureOfTheInviteOrItsPastedLinkJoinsThePrinterAndItShowsThroughTheRelay() = withRelay("127.0.0.71") { p ->
        p.name = "Front Desk"
        val qr = tmp.newFile("invite.png").also { f ->
            val bits = QRCodeWriter().encode(AppHost.invite(p), BarcodeFormat.QR_CODE, 300, 300)
            val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 300) for (x in 0 until 300) img.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
            ImageIO.write(img, "png", f)
        }
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", 1)).use { scenario ->
            waitForText(rule, L10n.t("printer.current").trimEnd(':'))
            rule.mainClock.advanceTimeBy(3_000)   // the splash plays out
            // The picker ignores a tap within 400 ms of the system's clock start; a phone is up longer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            fun add(way: String) {
                tap(rule, L10n.t("printer.current").trimEnd(':'))
                tap(rule, L10n.t("picker.add"))
                tap(rule, way)
            }
            // The host gives no camera, and the scan screen says so; a picture of the invite's QR,
            // chosen from there, joins it.
            add(L10n.t("scan.camera"))
            waitForText(rule, L10n.t("scan.nocamera"))
            tap(rule, L10n.t("scan.gallery"))
            scenario.onActivity { a ->
                val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(qr)))
            }
            waitForText(rule, L10n.f("remote.join.ok", "Front Desk", "").substringBefore(" ("))
            tap(rule, L10n.t("dlg.close"))
            // The joined printer is the chosen one, its state read through the relay.
            waitForText(rule, "Front Desk")
            waitForText(rule, p.serial)
            waitForText(rule, L10n.t("state.ready"))
            // The picker lists it as a cloud printer; its ✕ removes it once confirmed.
            tap(rule, L10n.t("printer.current").trimEnd(':'))
            waitForText(rule, "Front Desk")
            rule.onNode(hasContentDescription(L10n.t("remote.mine.forget")) and hasAnyAncestor(hasText(p.serial, substring = true))).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            waitFor { RemoteBook.bySerial(p.serial) == null }
            // A fresh invite's link, pasted, joins it again.
            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("invite", AppHost.invite(p)))
            add(L10n.t("scan.paste"))
            tap(rule, L10n.t("remote.paste.add"))
            waitForText(rule, L10n.f("remote.join.ok", "Front Desk", "").substringBefore(" ("))
        }
        assertEquals("Front Desk", RemoteBook.bySerial(p.serial)!!.name)
    }

    @Test
    fun anInviteLinkOpenedWithTheAppJoinsOnceConfirmed() = withRelay("127.0.0.74") { p ->
        p.name = "Back Office"
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.invite(p)), ctx, MainActivity::class.java)).use {
            waitForText(rule, L10n.t("join.ask"))
            rule.onNodeWithText(L10n.t("join.add")).performClick()
            waitForText(rule, L10n.f("remote.join.ok", "Back Office", "").substringBefore(" ("))
        }
    }

    @Test
    fun aJobToTheCloudPrinterPrintsThroughTheRelay() = withRelay("127.0.0.72") { p ->
        Driver.init(ctx)
        runBlocking { Driver.join(RemoteWire.parseInvite(AppHost.invite(p))!!) }
        val pdf = tmp.newFile("doc.pdf").also { f -> PDDocument().use { d -> d.addPage(PDPage(PDRectangle.A6)); d.save(f) } }
        val rec = JobRecord("t${System.nanoTime()}", "doc.pdf")
        Driver.enqueue(rec, JobDoc.of(JobDoc.PDF, listOf(pdf.path)), p.serial) {}
        waitFor { rec.isTerminal }
        assertEquals(rec.message, JobState.Printed, rec.state)
        assertTrue(rec.remote)
        assertEquals(listOf("job1-page1.png"), p.outDir.list()!!.toList())
    }

    @Test
    fun aWithdrawnInviteABlockedDeviceAndAForeignLinkAreRefused() = withRelay("127.0.0.73") { p ->
        Driver.init(ctx)
        val flow = JoinFlow(Driver.scope)
        fun paste(link: String): String {
            flow.start(); flow.pasted = link; flow.addPasted()
            waitFor { flow.stage != JoinFlow.Stage.Joining }
            return flow.message
        }
        assertEquals(L10n.t("remote.paste.bad"), paste("https://example.com/r#abc"))
        val withdrawn = AppHost.invite(p)
        AppHost.office(p) { it.rmInviteCancel() }
        assertEquals(L10n.t("remote.join.badinvite"), paste(withdrawn))
        runBlocking { Driver.join(RemoteWire.parseInvite(AppHost.invite(p))!!) }
        AppHost.office(p) { it.rmDevice(NplSpec.RM_BLOCK, RemoteKeys.mine(ctx).fingerprint, 0) }
        assertEquals(L10n.t("remote.join.blocked"), paste(AppHost.invite(p)))
    }
}
