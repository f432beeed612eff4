package com.calvetor.np2900w.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.AppHost.Companion.waitFor
import com.calvetor.np2900w.stubs.StandInPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

/** A job from the queue to paper, enqueued as the app enqueues it, on a stand-in printer. */
@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    @get:Rule val tmp = TemporaryFolder()

    companion object { var inited = false }

    /**
     * Runs [block] with a stand-in printer on [addr], chosen as the app's printer. Driver is
     * initialised once for the class; the later tests choose their printer through it, since
     * Robolectric gives each test fresh preferences that Driver's settings no longer see.
     */
    private fun withPrinter(addr: String, proto: Int = NplSpec.VERSION, block: (StandInPrinter) -> Unit) {
        val first = !inited
        if (first) Driver.init(ApplicationProvider.getApplicationContext<Context>()).also { inited = true }
        StandInPrinter(addr, tmp.newFolder("pages"), proto).start().use { p ->
            if (first) AppHost.savePrinter(Driver.ctx, p) else Driver.use(p.serial, p.addr, "", null)
            block(p)
        }
    }

    /** A PDF job of [n] A4 pages, each with a black box, as the file picker hands it on. */
    private fun enqueue(p: StandInPrinter, n: Int, duplex: Boolean = false): JobRecord {
        val pdf = tmp.newFile("doc.pdf")
        PDDocument().use { d ->
            repeat(n) {
                val page = PDPage(PDRectangle.A4).also { d.addPage(it) }
                PDPageContentStream(d, page).use { c -> c.addRect(150f, 300f, 300f, 300f); c.fill() }
            }
            d.save(pdf)
        }
        val rec = JobRecord("t${System.nanoTime()}", "doc")
        Driver.enqueue(rec, JobDoc.of(JobDoc.PDF, listOf(pdf.path), duplex = duplex), p.serial) {}
        return rec
    }

    private fun pngs(p: StandInPrinter) = p.outDir.listFiles()!!.sortedBy { it.name }

    @Test
    fun aJobOfTwoPagesIsPrinted() = withPrinter("127.0.0.10") { p ->
        val rec = enqueue(p, 2)
        waitFor { rec.isTerminal }
        assertEquals(rec.message, JobState.Printed, rec.state)
        assertEquals(2, rec.pagesPrinted)
        val pages = pngs(p)
        assertEquals(listOf("page1", "page2"), pages.map { it.name.substringAfter('-').substringBefore('.') })
        pages.map { ImageIO.read(it) }.forEach {
            assertEquals(PageGeometry.A4.widthPx, it.width)
            assertEquals(PageGeometry.A4.rows, it.height)
            assertEquals(0, it.getRGB(it.width / 2, it.height / 2) and 0xffffff)
        }
    }

    @Test
    fun aProtocolOnePrinterPrintsToo() = withPrinter("127.0.0.15", proto = 1) { p ->
        val rec = enqueue(p, 1)
        waitFor { rec.isTerminal }
        assertEquals(rec.message, JobState.Printed, rec.state)
        assertEquals(1, pngs(p).size)
    }

    @Test
    fun aCancelWhilePrintingEndsTheJobOnThePrinter() = withPrinter("127.0.0.11") { p ->
        val rec = enqueue(p, 4)
        waitFor { rec.pagesSent >= 1 }
        Driver.cancel(rec.id)
        waitFor { rec.isTerminal }
        assertEquals(JobState.Canceled, rec.state)
        assertNull(p.info()["jid"])
        assertTrue(pngs(p).size < 4)
    }

    @Test
    fun aTwoSidedJobWaitsForContinueBeforeTheBacks() = withPrinter("127.0.0.12") { p ->
        val rec = enqueue(p, 3, duplex = true)
        waitFor { rec.flipping }
        assertEquals(2, pngs(p).size)
        assertTrue(Driver.continueDuplex(rec.id))
        waitFor { rec.isTerminal }
        assertEquals(rec.message, JobState.Printed, rec.state)
        assertEquals(3, pngs(p).size)
    }

    @Test
    fun aPrinterThatRefusesGivesTheRecordItsOwnMessage() = withPrinter("127.0.0.13") { p ->
        p.trayGate = true
        val tray = enqueue(p, 2)
        waitFor { tray.isTerminal }
        assertEquals(JobState.Failed, tray.state)
        assertEquals("job.refused", tray.messageKey)
        assertEquals("take the printed sheets out of the bottom tray, then press Tray OK", tray.message)
        p.trayGate = false
        // Another phone's 2-sided job holds the printer while its sheets are turned over.
        runBlocking {
            TcpNplLink.connect(p.addr).use { other ->
                other.client.hello("other phone")
                other.client.auth()
                other.client.requestJob(0, 2, "theirs", "them", NplSpec.JOB_DUPLEX)
                other.client.passEnd()
                val busy = enqueue(p, 1)
                waitFor { busy.messageKey == "job.busy" }
                assertEquals(JobState.Queued, busy.state)
                assertEquals("the printer waits for a 2-sided job to be turned over", busy.message)
                Driver.cancel(busy.id)
                waitFor { busy.isTerminal }
            }
        }
    }

    @Test
    fun aJobHeldForFirmwareWaitsAndPrintsOnceReleased() = withPrinter("127.0.0.14") { p ->
        Driver.holdForFirmware(p.serial, true)
        val rec = enqueue(p, 1)
        Thread.sleep(3_000)
        assertEquals(JobState.Queued, rec.state)
        assertEquals("job.fwneeded", rec.messageKey)
        assertTrue(pngs(p).isEmpty())
        Driver.holdForFirmware(p.serial, false)
        waitFor { rec.isTerminal }
        assertEquals(rec.message, JobState.Printed, rec.state)
        assertEquals(1, pngs(p).size)
    }
}
