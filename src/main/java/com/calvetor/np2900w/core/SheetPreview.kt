package com.calvetor.np2900w.core

import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlin.math.roundToLong

/**
 * Render a page as the printer would lay it on the sheet -- through the
 * real [PagePlacer] and dither -- so the app's sheet view agrees with the
 * print, the page margins, and the fit mode. The drawing is rasterised at
 * 600 dpi, placed on the sheet exactly as printing places it, and each
 * device row's inked bits are counted into the sheet pixel they land in.
 *
 * The placed raster is never held whole: the sheet is carried at no more
 * than maxHeight rows (width follows the aspect).
 */
object SheetPreview {

    /** The rendered sheet, carried at no more than [maxHeight] rows. [alive]
     *  is polled as rows are scanned, so a load superseded mid-way stops
     *  early. */
    fun make(
        doc: PageSource, p: Int, halftone: Halftone, placement: PlacementSettings,
        fullBleedFit: Boolean, fullBleedMarginMm: Double, maxHeight: Int,
        alive: () -> Boolean = { true },
    ): SheetImage {
        // Rasterised at 600 dpi, the same resolution the sheet size below is converted at.
        val dev = doc.renderGray(p, 600)
        // Checked once before placement, since the rasterising above is not interruptible.
        if (!alive()) throw CancellationException("canceled")
        val (wPt, hPt) = doc.pageSizePt(p)
        val g = PageGeometry.forPage(wPt, hPt)
        val image = onPaper(dev, PagePlacer(halftone, placement, g), g, halftone.darkness,
            fullBleedFit, fullBleedMarginMm, maxHeight, alive)
        // Rebuilt only to add the full-bleed flag, which is judged on the unplaced 600 dpi raster.
        return SheetImage(image.width, image.height, image.pixels, image.sheetWidthMm, image.sheetHeightMm,
            image.turned, PageAnalysis.isFullBleed(dev.pixels, dev.width, dev.height, dev.stride))
    }

    /** The 600 dpi sheet this job produces, carried down to at most
     *  [maxHeight] rows, with [darkness] applied as printing applies it. */
    fun onPaper(
        g: GrayPage, placer: PagePlacer, geometry: PageGeometry, darkness: Int,
        fullBleedFit: Boolean, fullBleedMarginMm: Double, maxHeight: Int, alive: () -> Boolean = { true },
    ): SheetImage {
        require(maxHeight >= 1)
        // Sheet size in device pixels. For example, 210 mm / 25.4 * 600 = 4960.6, which rounds to
        // 4961.
        val sw = maxOf(1, cround(geometry.sheetWidthMm / 25.4 * 600.0))
        val sh = maxOf(1, cround(geometry.sheetHeightMm / 25.4 * 600.0))
        // The same ceiling block factor as SheetImage.shrink, so oh never exceeds maxHeight.
        val f = maxOf(1, (sh + maxHeight - 1) / maxHeight)
        val ow = (sw + f - 1) / f
        val oh = (sh + f - 1) / f
        val hits = IntArray(ow * oh)

        // Precompute, per device column, the output column block it lands in
        // (-1 if the column is off the sheet).
        val srcLeft = placer.sourceXAtDevice0
        val srcTop = placer.sourceYAtDevice0
        // Maps a device column to its sheet column through the placer's source offset. Columns
        // left or right of the sheet get -1 and are never counted.
        val cellOfCol = IntArray(placer.widthPx) { dx -> val sx = dx + srcLeft; if (sx in 0 until sw) sx / f else -1 }
        val stride = placer.stride

        // The same row loop as printing, so darkness (StrokeWeight) shows here too.
        SheetRaster.forEachRow(g, placer, darkness, fullBleedFit, fullBleedMarginMm) { y, bits ->
            // Polled so a load superseded mid-way stops early.
            if ((y and 0xFF) == 0 && !alive()) throw CancellationException("canceled")
            val sy = y + srcTop
            // Rows above or below the sheet contribute nothing.
            if (sy < 0 || sy >= sh) return@forEachRow
            val rowHit = (sy / f) * ow
            // Count each device row's own inked bits into the cell they land in.
            for (b in 0 until stride) {
                val v = bits[b].toInt() and 0xFF
                // A 1 bit is unmarked and a 0 bit is inked, so a byte of 0xFF holds no ink.
                if (v == 0xFF) continue   // eight unmarked pixels -- skip them whole
                // Bits are taken most significant first, so bit k of byte b is device column b * 8
                // + k.
                for (k in 0 until 8) if (v and (0x80 ushr k) == 0) {
                    val ox = cellOfCol[b * 8 + k]
                    if (ox >= 0) hits[rowHit + ox]++
                }
            }
        }
        val out = ByteArray(ow * oh) { i ->
            val cx = i % ow; val cy = i / ow
            // Edge blocks can be partial. For example, with sw = 4961 and f = 4 the last column
            // block holds one column, so it is divided by its real pixel count, not f * f.
            val total = minOf(f, sw - cx * f) * minOf(f, sh - cy * f)
            (255 - (hits[i] * 255 + total / 2) / total).toByte()
        }
        // fullBleed is left at its default here; make supplies it.
        return SheetImage(ow, oh, out, geometry.sheetWidthMm, geometry.sheetHeightMm, g.rotated)
    }

    private fun cround(x: Double): Int = round(x).roundToLong().toInt()
}
