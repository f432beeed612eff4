package com.calvetor.np2900w.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Physical sheet geometry + the print-band crop.
 */
data class PageGeometry(
    /** Printable width in pixels (width of each NPL row; multiple of 8). */
    val widthPx: Int,
    /** Printable rows for one sheet. */
    val rows: Int,
    /** Physical sheet width (short side) in mm. */
    val sheetWidthMm: Double,
    /** Physical sheet height (long side) in mm. */
    val sheetHeightMm: Double,
) {
    /** Bytes per encoded row (`widthPx / 8`). */
    val stride: Int get() = widthPx / 8

    companion object {
        /** Pixels cropped off the width for the print band. */
        const val BAND_LOSS_PX = 225

        /** A4 at 600 DPI with the band crop applied. */
        val A4 = PageGeometry(widthPx = 4_736, rows = 7_015,
            sheetWidthMm = 210.0, sheetHeightMm = 297.0)

        /** Derive geometry from a page's point size (printable rows and px widths). */
        fun forPage(wPt: Double, hPt: Double): PageGeometry {
            // Orientation is ignored: the width always comes from the short side.
            val shortPt = min(wPt, hPt)
            val longPt = max(wPt, hPt)
            // A4 in points, within 3 pt.
            if (abs(shortPt - 595.3) < 3.0 &&
                abs(longPt - 841.9) < 3.0) return A4
            val shortIn = shortPt / 72.0
            // Letter, 612 pt: 8.5 in gives 5100 px, minus 225 is 4875, floored to 4872 by /8*8,
            // then capped at 4736.
            val widthPx = ((cround(shortIn * 600.0) - BAND_LOSS_PX) / 8 * 8)
                .coerceIn(8, 4_736)
            val longIn = longPt / 72.0
            val rows = floor(600.0 * longIn)
                .toInt().coerceIn(8, 7_100)
            return PageGeometry(widthPx, rows, shortIn * 25.4, longIn * 25.4)
        }
    }
}
