package com.calvetor.np2900w.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.core.PageParity
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.StandInPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Driver is one object for the whole JVM: the run through MainActivity goes first (a_), and the
 *  rules after it share the Driver it started. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")   // wide enough for the file button to show its label
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PrintSheetTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun a_picksAPdfOnTheStatusTabAndPrintsTwoPagesTwiceThenTwoPicturesTwoSided() {
        val pdf = tmp.newFile("three.pdf").also { f ->
            PDDocument().use { d ->
                for (n in 1..3) PDPage().also { p ->
                    d.addPage(p)
                    PDPageContentStream(d, p).use {
                        it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 60f)
                        it.newLineAtOffset(72f, 600f); it.showText("PAGE $n"); it.endText()
                    }
                }
                d.save(f)
            }
        }
        val pics = (1..2).map { n -> tmp.newFile("photo$n.png").also { ImageIO.write(BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", it) } }
        val bad = tmp.newFile("bad.pdf").apply { writeText("not a PDF") }
        val out = tmp.newFolder("pages")
        StandInPrinter("127.0.0.21", out).start().use { printer ->
            AppHost.launch(rule, printer, "127.0.0.22/30") { sc ->
                fun pick(vararg files: File) = AppHost.pickFiles(rule, sc, *files)
                // A PDF with photos, and a file that is no PDF, each show the code's own reason.
                for ((files, key) in listOf(arrayOf(pdf) + pics to "file.mixed", arrayOf(bad) to "file.unreadable")) {
                    pick(*files)
                    AppHost.waitForText(rule, L10n.t(key))
                    rule.onNodeWithText(L10n.t("file.close")).performClick()
                }
                pick(pdf)
                AppHost.waitForText(rule, L10n.f("file.preview.page", 1, 3))
                rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("2")
                rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("1-2")
                val print = L10n.f("file.print.pages.copies", 2, 2)
                AppHost.waitForText(rule, print)
                // Print sits below the fold: its click action, as a scroll and a tap would reach it.
                rule.onNodeWithText(print).performSemanticsAction(SemanticsActions.OnClick)
                AppHost.waitUntil(rule, 90_000) { (out.list()?.size ?: 0) >= 4 }
                // Two pictures two-sided: the front, then the flip prompt, whose Continue sends the back.
                pick(*pics.toTypedArray())
                AppHost.waitForText(rule, L10n.f("file.preview.page", 1, 2))
                rule.onNodeWithText(L10n.t("file.duplex")).performSemanticsAction(SemanticsActions.OnClick)
                rule.onNodeWithText(L10n.f("file.print.pages", 2, 1)).performSemanticsAction(SemanticsActions.OnClick)
                AppHost.waitForText(rule, L10n.t("dup.go"), 60_000)
                assertEquals(5, out.list()!!.size)
                rule.onAllNodesWithText(L10n.t("dup.go")).onLast().performClick()   // the prompt's, over the Status row's
                AppHost.waitUntil(rule, 60_000) { out.list()!!.size >= 6 }
            }
        }
        // Pages 1 and 2, twice, each with the PDF's text in black, then the pictures' two sides:
        // nothing from the two refused picks.
        val pages = out.listFiles()!!.sorted()
        assertEquals(6, pages.size)
        pages.take(4).forEach { f -> assertTrue("${f.name} is blank", AppHost.darkPixels(f) > 500) }
    }

    private fun sheet(kind: PaperFit.Kind, pages: Int): SheetState {
        Driver.init(ApplicationProvider.getApplicationContext())
        return SheetState(FilePrint.Picked(kind, "doc", listOf(File("doc")), pages), CoroutineScope(Job()))
    }

    @Test
    fun b_rangeParityAndClicksChooseThePages() {
        val p = sheet(PaperFit.Kind.Pdf, 5).pages
        assertNull(p.jobPages)
        p.setRange("2-4"); p.setParity(PageParity.Even)
        assertEquals(listOf(1, 3), p.jobPages)
        // A click puts page 3 back; a new range drops the click.
        p.toggle(2)
        assertEquals(listOf(1, 2, 3), p.pages)
        p.setRange("2-5")
        assertEquals(listOf(1, 3), p.pages)
        // A range that leaves no page, or one past the end, is not ready to print.
        p.setRange("5")
        assertFalse(p.ready)
        p.setRange("2-9")
        assertFalse(p.rangeValid); assertFalse(p.ready)
    }

    @Test
    fun c_twoSidedTakesEveryPageAndCapsCopiesBySides() {
        val st = sheet(PaperFit.Kind.Images, 131)
        st.pages.setParity(PageParity.Odd)
        st.copies = 999; st.changed()
        // 65535 sheets at most: 66 odd pages allow 992 copies.
        assertEquals(992, st.copies); assertTrue(st.copiesCut)
        // Two-sided needs all pages: 131 pages take 132 sides, so 496 copies.
        st.setDuplex(true)
        assertEquals(PageParity.All, st.pages.parity)
        assertEquals(496, st.copies)
    }
}
