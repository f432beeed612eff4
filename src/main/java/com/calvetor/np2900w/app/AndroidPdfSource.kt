package com.calvetor.np2900w.app

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.calvetor.np2900w.core.Fit
import com.calvetor.np2900w.core.GrayPage
import com.calvetor.np2900w.core.PageSource
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.core.TurnPlan
import java.io.File

/**
 * Lazy, low-peak [PageSource] over a PDF via Android PdfRenderer.
 *
 *  - With a [PageTurn] other than Auto, a page follows its TurnPlan.
 *  - With a configured paper, a page of another size is placed on the sheet
 *    by PaperFit.fit.
 *  - Otherwise the page renders at its own size, landscape pages turned.
 *
 * Pages are rendered band-by-band (BAND rows) into a reused ARGB band and
 * the output-dpi gray buffer, so peak memory stays O(BAND×width) plus that
 * buffer.
 */
class AndroidPdfSource(
    file: File,
    private val paper: Paper? = null,
    private val turn: PageTurn = PageTurn.Auto,
) : PageSource {
    /**
     * The descriptor and renderer stay open from construction until close(), and pageCount is read
     * once here.
     */
    private val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = try { PdfRenderer(pfd) } catch (e: Throwable) { runCatching { pfd.close() }; throw e }
    override val pageCount: Int = renderer.pageCount

    override fun pageSizePt(index: Int): Pair<Double, Double> {
        // Turned pages carry the planned content size (or the sheet size when
        // the plan does not apply); otherwise the configured sheet, else the
        // page's own size.
        if (turn != PageTurn.Auto) {
            // PdfRenderer allows only one open page at a time, and use closes it before the next
            // openPage.
            return renderer.openPage(index).use {
                val plan = TurnPlan.plan(it.width, it.height, paper, turn)
                if (plan.actual) plan.contentWPt to plan.contentHPt
                else plan.sheetWPt to plan.sheetHPt
            }
        }
        paper?.let { return it.wPt to it.hPt }
        return renderer.openPage(index).use {
            it.width.toDouble() to it.height.toDouble()
        }
    }

    override fun renderGray(index: Int, dpi: Int): GrayPage = renderer.openPage(index).use { page ->
        if (turn != PageTurn.Auto) {
            renderTurned(page, TurnPlan.plan(page.width, page.height, paper, turn), dpi)
        } else if (paper != null && !PaperFit.sameSheet(page.width.toDouble(), page.height.toDouble(), paper)) {
            renderFitted(page, paper, dpi)
        } else {
            // Page at its own size; a landscape page is turned upright.
            val turned = page.width.toDouble() > page.height.toDouble()
            // Points to pixels at dpi, rounded to the nearest pixel. 612 pt at 300 dpi gives 2550
            // px, and the floor of 1 avoids an empty page.
            val pw = maxOf(1, Math.rint(page.width.toDouble() / 72.0 * dpi).toInt())
            val ph = maxOf(1, Math.rint(page.height.toDouble() / 72.0 * dpi).toInt())
            // A turned page swaps the output sides.
            val ow = if (turned) ph else pw
            val oh = if (turned) pw else ph
            val gray = ByteArray(ow * oh)
            // The band height is capped at the page height, so a short page does not allocate a
            // full BAND.
            val band = Bitmap.createBitmap(ow, minOf(BAND, oh), Bitmap.Config.ARGB_8888)
            val argb = IntArray(band.height * ow)
            val s = (dpi.toDouble() / 72.0).toFloat()
            try {
                var y = 0
                while (y < oh) {
                    val h = minOf(band.height, oh - y)
                    band.eraseColor(android.graphics.Color.WHITE)
                    val m = Matrix().apply {
                        setScale(s, s)
                        if (turned) { postRotate(90f); postTranslate(ow.toFloat(), 0f) }
                        postTranslate(0f, -y.toFloat())
                    }
                    page.render(band, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    band.getPixels(argb, 0, ow, 0, 0, ow, h)
                    // Same arithmetic as lumaInto. The weights sum to 256, so white stays 255:
                    // (255·256 + 128) ushr 8 = 255.
                    for (i in 0 until ow * h) {
                        val c = argb[i]
                        val r = (c shr 16) and 0xFF
                        val g = (c shr 8) and 0xFF
                        val b = c and 0xFF
                        // Rec.601 luma, same coefficients as lumaInto.
                        gray[y * ow + i] = (((r * 77 + g * 150 + b * 29 + 128) ushr 8)).toByte()
                    }
                    y += h
                }
            } finally { band.recycle() }
            GrayPage(ow, oh, ow, gray, turned)
        }
    }

    private fun renderFitted(
        page: PdfRenderer.Page,
        paper: Paper,
        dpi: Int,
    ): GrayPage {
        val pw = paper.widthPx(dpi)
        val ph = paper.heightPx(dpi)
        // Source render dimensions at dpi.
        val d = dpi / 72.0
        val iw = maxOf(1, Math.rint(page.width * d).toInt())
        val ih = maxOf(1, Math.rint(page.height * d).toInt())
        // Fit works on the page's pixel size at dpi, so its scale is applied on top of d below.
        val fit: Fit = PaperFit.fit(iw, ih, pw, ph)
        val gray = ByteArray(pw * ph)
        val band = Bitmap.createBitmap(pw, minOf(BAND, ph), Bitmap.Config.ARGB_8888)
        val argb = IntArray(band.height * pw)
        try {
            var y = 0
            while (y < ph) {
                val h = minOf(band.height, ph - y)
                band.eraseColor(android.graphics.Color.WHITE)
                val m = Matrix().apply {
                    // source → point space → sheet px → this band rows
                    val s = d * fit.scale
                    setScale(s.toFloat(), s.toFloat())
                    if (fit.rotate) { postRotate(90f); postTranslate(fit.w.toFloat(), 0f) }
                    postTranslate(fit.x.toFloat(), fit.y.toFloat() - y)
                }
                page.render(band, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                band.getPixels(argb, 0, pw, 0, 0, pw, h)
                lumaInto(argb, gray, y * pw, pw * h)
                y += h
            }
        } finally {
            band.recycle()
        }
        return GrayPage(pw, ph, pw, gray, fit.rotate)
    }

    private fun renderTurned(
        page: PdfRenderer.Page,
        plan: TurnPlan,
        dpi: Int,
    ): GrayPage {
        val d = dpi / 72.0
        // Must use the same content-or-sheet choice as pageSizePt, or the reported size and the
        // raster would disagree.
        val pw = maxOf(1, Math.rint((if (plan.actual) plan.contentWPt else plan.sheetWPt) * d).toInt())
        val ph = maxOf(1, Math.rint((if (plan.actual) plan.contentHPt else plan.sheetHPt) * d).toInt())
        val s = d * plan.scale
        // The scaled content footprint in output px.
        val rowsPx = (plan.contentWPt * d * plan.scale).toFloat()
        val colsPx = (plan.contentHPt * d * plan.scale).toFloat()
        val gray = ByteArray(pw * ph)
        val band = Bitmap.createBitmap(pw, minOf(BAND, ph), Bitmap.Config.ARGB_8888)
        val argb = IntArray(band.height * pw)
        try {
            var y = 0
            while (y < ph) {
                val h = minOf(band.height, ph - y)
                band.eraseColor(android.graphics.Color.WHITE) // gutter = sheet color
                val m = Matrix().apply {
                    setScale(s.toFloat(), s.toFloat())
                    if (plan.rotate) { postRotate(90f); postTranslate(rowsPx, 0f) }
                    // centre the (rotated) print inside the actual sheet
                    postTranslate((pw - rowsPx) / 2f, (ph - colsPx) / 2f - y)
                }
                page.render(band, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                band.getPixels(argb, 0, pw, 0, 0, pw, h)
                lumaInto(argb, gray, y * pw, pw * h)
                y += h
            }
        } finally { band.recycle() }
        return GrayPage(pw, ph, pw, gray, plan.rotate)
    }

    override fun close() {
        // Each close runs on its own, so a failing renderer close still releases the descriptor.
        // The renderer closes first because it reads through the descriptor.
        runCatching { renderer.close() }
        runCatching { pfd.close() }
    }


    companion object {
        /**
         * Rows per band. At 2550 px wide an ARGB band is 512·2550·4 ≈ 5.2 MB, whatever the page
         * height.
         */
        const val BAND = 512
        /** Opaque ARGB band → Rec.601 luma, written to [px] from [at] on. */
        fun lumaInto(argb: IntArray, px: ByteArray, at: Int, n: Int) {
            // n pixels are read from argb[0] onward. px must hold at + n bytes.
            for (i in 0 until n) {
                val c = argb[i]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                // +128 rounds instead of truncating. Pure red gives (255·77 + 128) ushr 8 = 77.
                px[at + i] = ((r * 77 + g * 150 + b * 29 + 128) ushr 8).toByte()
            }
        }
    }
}
