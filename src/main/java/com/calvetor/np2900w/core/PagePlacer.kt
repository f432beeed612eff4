package com.calvetor.np2900w.core

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Places a page onto the printer's 600-dpi device raster and dithers each device row straight to
 * 1-bit. Rows are composited and dithered one at a time, so no full-page output buffer is needed.
 */
class PagePlacer(
    private val halftone: Halftone,
    private val s: PlacementSettings,
    geometry: PageGeometry? = null,
) {
    /** Where a source bitmap lands on the device grid. `devX1`/`devY1` are the far edges. */
    data class Layout(
        val mode: PlaceMode,
        val scale: Double,
        val devX0: Double,
        val devY0: Double,
        val srcWidth: Int,
        val srcHeight: Int,
    ) {
        val devX1: Double get() = devX0 + srcWidth * scale
        val devY1: Double get() = devY0 + srcHeight * scale
    }

    private val gv = geometry ?: PageGeometry.A4.copy(rows = s.pageRows)

    /** Left edge of the print area on the sheet, in mm. */
    private val leftMm: Double

    /** Source column that lands at device column 0. */
    val sourceXAtDevice0: Int

    /** Source row that lands at device row 0. */
    val sourceYAtDevice0: Int

    init {
        // Centre the print area on the sheet: add half the gap left beside the plot width and its
        // fixed offset.
        val gapMm = (gv.sheetWidthMm - gv.widthPx * 25.4 / 600.0 - 9.50933333333333) / 2.0
        leftMm = s.printableLeftMm + gapMm
        // Subtract the per-printer origin shift.
        sourceXAtDevice0 = DeviceGrid.mmToPx(leftMm - s.shiftXMm)
        sourceYAtDevice0 = DeviceGrid.mmToPx(s.printableTopMm - s.shiftYMm)
    }

    /** Rows emitted for this page. */
    val outputRows: Int get() = gv.rows

    val widthPx: Int get() = gv.widthPx

    val stride: Int get() = gv.stride

    val whitePoint: Int get() = halftone.whitePoint

    /** Fit for full-bleed pages when enabled, actual size otherwise. */
    companion object {
        fun modeFor(g: GrayPage, fullBleedFit: Boolean): PlaceMode =
            if (fullBleedFit && PageAnalysis.isFullBleed(g.pixels, g.width, g.height, g.stride)) PlaceMode.Fit else PlaceMode.Actual
    }

    // MARK: Placement: source size + fit/actual mode → where the scaled image is drawn.

    fun plan(srcWidth: Int, srcHeight: Int, mode: PlaceMode, marginMm: Double = 5.0): Layout {
        // 1:1 at 600 dpi.
        if (mode == PlaceMode.Actual) {
            // The negative origin puts source column sourceXAtDevice0 at device column 0.
            return Layout(mode, 1.0, -sourceXAtDevice0.toDouble(), -sourceYAtDevice0.toDouble(), srcWidth, srcHeight)
        }
        // Fit/shrink: largest scale (≤ 1) that keeps the whole image within the printable area —
        // shrink only, never upscale. Centre the reduced image in the marginMm-inset content box
        // (inset from the paper's physical edge, shifted by the origin so equal margins hold).
        val leftDeadMm = leftMm - s.shiftXMm
        val topDeadMm = s.printableTopMm - s.shiftYMm
        val plotHeightMm = gv.rows * 25.4 / 600.0
        val rightSpaceMm = max(0.0, gv.sheetWidthMm - (gv.widthPx * 25.4 / 600.0 + leftDeadMm))
        val bottomSpaceMm = max(0.0, gv.sheetHeightMm - (plotHeightMm + topDeadMm))
        // A pad is added only where the dead area is narrower than the margin. max(0) stops a wide
        // dead area from giving negative padding.
        val leftPadPx = max(0, DeviceGrid.mmToPx(marginMm - leftDeadMm))
        val rightPadPx = max(0, DeviceGrid.mmToPx(marginMm - rightSpaceMm))
        val topPadPx = max(0, DeviceGrid.mmToPx(marginMm - topDeadMm))
        val bottomPadPx = max(0, DeviceGrid.mmToPx(marginMm - bottomSpaceMm))
        val availW = gv.widthPx - leftPadPx - rightPadPx
        val availH = gv.rows - topPadPx - bottomPadPx
        // If the margins leave fewer than 8 pixels either way, fall back to actual size with no
        // margin.
        if (availW < 8 || availH < 8) return plan(srcWidth, srcHeight, PlaceMode.Actual, 0.0)

        // For example, availW 4800 and srcWidth 6000 give 0.8. A smaller image keeps 1.0.
        val scale = min(1.0, min(availW.toDouble() / srcWidth, availH.toDouble() / srcHeight))

        return Layout(
            mode, scale,
            leftPadPx + (availW - srcWidth * scale) / 2.0,
            topPadPx + (availH - srcHeight * scale) / 2.0,
            srcWidth, srcHeight,
        )
    }

    // MARK: Streaming row producer — gray row → dither → stride-packed bits.

    /**
     * Produce one device row into [bits] (stride-packed) and return the composited grayscale row in
     * [scratch]. Returns false (and an all-white row) if this device row has no source coverage.
     */
    fun produceRow(
        src: ByteArray,
        srcStride: Int,
        l: Layout,
        deviceRow: Int,
        bits: ByteArray,
        scratch: ByteArray,
    ): Boolean {
        // Only an exact 1.0 takes the copy path, so Actual mode and an unshrunk Fit are both
        // copied.
        val covered = if (l.scale == 1.0) rowActual(src, srcStride, l, deviceRow, scratch)
                      else rowScaled(src, srcStride, l, deviceRow, scratch)
        if (!covered) { bits.fill((-1).toByte(), 0, gv.stride); return false }
        halftone.ditherRow(scratch, 0, gv.widthPx, deviceRow, bits)
        return true
    }

    /** Compositing row only (no dither). */
    fun produceGray(src: ByteArray, srcStride: Int, l: Layout, deviceRow: Int, row: ByteArray): Boolean {
        val covered = if (l.scale == 1.0) rowActual(src, srcStride, l, deviceRow, row)
                      else rowScaled(src, srcStride, l, deviceRow, row)
        if (!covered) row.fill((-1).toByte(), 0, gv.widthPx)
        return covered
    }

    /** Dither a previously-composited gray row. */
    fun ditherGray(row: ByteArray, deviceRow: Int, bits: ByteArray) {
        halftone.ditherRow(row, 0, gv.widthPx, deviceRow, bits)
    }

    /** Actual-size composite: blit + clear out-of-band pixels to white. Pure memcpy per covered row. */
    private fun rowActual(src: ByteArray, srcStride: Int, l: Layout, deviceRow: Int, row: ByteArray): Boolean {
        val sr = deviceRow - cround(l.devY0)
        if (sr < 0 || sr >= l.srcHeight) return false
        // Whiten first so columns the copy never reaches stay 0xFF.
        row.fill((-1).toByte(), 0, gv.widthPx)
        var sx = -cround(l.devX0)   // source column that lands at device 0
        var dst = 0
        var n = gv.widthPx
        // The image starts right of device column 0, so shift the destination and shorten the
        // copy.
        if (sx < 0) { dst = -sx; n -= dst; sx = 0 }
        if (sx >= l.srcWidth || n <= 0) return false
        // This is a length, not an end index, clipped at the source's right edge.
        val end = if (sx + n > l.srcWidth) l.srcWidth - sx else n
        System.arraycopy(src, sr * srcStride + sx, row, dst, end)
        return true
    }

    /**
     * Scaled composite: half-pixel-centred bilinear resampling with 8-bit fixed-point weights
     * (0..256). Taps before the first source row/column collapse onto it; taps past the last are
     * clamped to it.
     */
    private fun rowScaled(src: ByteArray, srcStride: Int, l: Layout, deviceRow: Int, row: ByteArray): Boolean {
        // Maps the device pixel centre back to a source pixel centre. With scale 0.5 and devY0 0,
        // device row 0 gives yv 0.5 and row 1 gives 2.5.
        val yv = (deviceRow + 0.5 - l.devY0) / l.scale - 0.5
        // yv in (-1, srcHeight) means the row touches the image. Outside that range the row is
        // blank and left to the caller to whiten.
        if (yv <= -1.0 || yv >= l.srcHeight) return false
        var y0 = floor(yv).toInt()
        val y1 = if (y0 + 1 >= l.srcHeight) l.srcHeight - 1 else y0 + 1
        var fy = yv - y0
        if (y0 < 0) { fy = 0.0; y0 = 0 }
        val r0 = y0 * srcStride; val r1 = y1 * srcStride
        val wy1 = cround(fy * 256.0)  // integer weights keep the inner loop free of float math
        val wy0 = 256 - wy1

        row.fill((-1).toByte(), 0, gv.widthPx)
        // Any partially-covered device column is composited.
        val vx0 = max(0, floor(l.devX0).toInt())
        // floor and ceil widen the span so partly covered edge columns are still blended.
        val vx1 = min(gv.widthPx, ceil(l.devX1).toInt())
        if (vx1 <= vx0) return false
        val invSc = 1.0 / l.scale
        for (x in vx0 until vx1) {
            val xv = (x + 0.5 - l.devX0) * invSc - 0.5
            if (xv <= -1.0 || xv >= l.srcWidth) continue
            var xi0 = floor(xv).toInt()
            var xi1 = xi0 + 1
            // Rounding can give 256 here, which puts the whole weight on xi1.
            var wx1 = cround((xv - xi0) * 256.0) // 0..256 fixed-point
            var wx0 = 256 - wx1
            // A tap left of column 0 puts all its weight on column 0, so index -1 is never read.
            if (xi0 < 0) { wx0 = 256; xi0 = 0; wx1 = 0 }
            if (xi1 >= l.srcWidth) xi1 = l.srcWidth - 1
            val top = (src[r0 + xi0].toInt() and 0xFF) * wx0 + (src[r0 + xi1].toInt() and 0xFF) * wx1
            val bottom = (src[r1 + xi0].toInt() and 0xFF) * wx0 + (src[r1 + xi1].toInt() and 0xFF) * wx1
            // Each weight pair sums to 256, so the sum is scaled by 65536 and adding 32768 rounds
            // to nearest. For example, top = bottom = 255 × 256 gives (16711680 + 32768) ushr 16 =
            // 255.
            row[x] = ((top * wy0 + bottom * wy1 + 32768) ushr 16).toByte()
        }
        return true
    }
}
