package com.calvetor.np2900w.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.print.PrintJobInfo
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.app.PrintServiceTest.Companion.until
import com.calvetor.np2900w.core.AppManifest
import com.calvetor.np2900w.core.PrinterName
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.core.RemoteWire
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.PrintSpooler
import com.calvetor.np2900w.stubs.StandInPrinter
import com.calvetor.np2900w.stubs.StandInRelease
import com.calvetor.np2900w.ui.L10n
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {

    /** The system's print dialog finds the printer and a joined cloud printer, prints a two-page PDF
     *  to the first, then cancels a second job. */
    @Test
    fun discoversPrintsAndCancels() {
        val out = Files.createTempDirectory("pages").toFile()
        StandInPrinter("127.0.0.50", out).start().use { printer ->
        StandInPrinter("127.0.0.57", Files.createTempDirectory("far").toFile()).start().use { far ->
        AppHost.throughRelay(far, "127.0.0.56") {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            AppHost.savePrinter(ctx, printer)
            // Joining chooses the joined printer: the LAN one is then found by the subnet scan.
            AppHost.wifiOnLoopback(ctx, "127.0.0.49/29")
            val service = Robolectric.buildService(NpPrintService::class.java).create().get()
            // A printer shared through the relay, joined from its office's invite.
            far.name = "Far Desk"
            runBlocking { Driver.join(RemoteWire.parseInvite(AppHost.invite(far))!!) }
            val spooler = PrintSpooler(service)
            spooler.discover()
            val id = service.generatePrinterId(printer.serial)
            val farId = service.generatePrinterId(far.serial)
            until { spooler.printers[id] != null && spooler.printers[farId] != null }
            assertEquals(PrinterName.wifi("np2900w-${printer.serial.takeLast(4).lowercase()}.local", true), spooler.printers[id]!!.name)
            assertEquals(PrinterName.cloud("Far Desk"), spooler.printers[farId]!!.name)

            val pdf = twoPages(File(out, "doc.pdf"))
            val done = spooler.queue(id, pdf, 2)
            until { spooler.job(done).state == PrintJobInfo.STATE_COMPLETED }
            assertTrue(File(out, "job1-page1.png").exists() && File(out, "job1-page2.png").exists())

            val canceled = spooler.queue(id, pdf, 2)
            until { Driver.jobs.value.any { it.id == canceled.toString() } }
            spooler.cancel(canceled)
            until { spooler.job(canceled).state == PrintJobInfo.STATE_CANCELED }
        } } }
    }

    companion object {
        fun twoPages(f: File) = f.also { PDDocument().use { d -> repeat(2) { d.addPage(PDPage(PDRectangle.A6)) }; d.save(it) } }

        /** Lets the main thread run what the service posts to it, as the system's would, until [ok]. */
        fun until(ms: Long = 60_000, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!ok()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PrintServiceUpdateTest {

    /** While a newer app release blocks, the system's job is refused with update.required.job. */
    @Test
    fun refusedWhileUpdateBlocks() {
        val out = Files.createTempDirectory("pages").toFile()
        val release = StandInRelease("127.0.0.52").put("np2900w/android/latest/android_manifest.json",
            ("{\"product\":\"NP2900W-ANDROID\",\"version\":\"9.0.0\",\"versionCode\":99,\"file\":\"np2900w.apk\"," +
                "\"sha256\":\"${"0".repeat(64)}\",\"size\":1000,\"cert_sha256\":\"${AppManifest.CERT_SHA256}\"}").toByteArray())
        StandInPrinter("127.0.0.53", out).start().use { printer -> release.start().use {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            AppHost.savePrinter(ctx, printer)
            RemoteNet.vendorAt = "127.0.0.52:80"
            // The host's network has validated internet.
            val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            val service = Robolectric.buildService(NpPrintService::class.java).create().get()
            val spooler = PrintSpooler(service)
            until { AppUpdater.blocking }
            val job = spooler.queue(service.generatePrinterId(printer.serial), PrintServiceTest.twoPages(File(out, "doc.pdf")), 2)
            until { spooler.job(job).state == PrintJobInfo.STATE_FAILED }
            assertEquals(L10n.t("update.required.job"), spooler.job(job).getStatus(ctx.packageManager).toString())
        } }
    }
}
