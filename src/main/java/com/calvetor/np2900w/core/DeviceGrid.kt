/*
 * Holds the fixed constants of the 600 dpi print grid and converts millimetres to grid pixels.
 */
package com.calvetor.np2900w.core

/** Fixed 600 dpi print grid, 4736 px wide. */
object DeviceGrid {
    const val DPI = 600
    const val WIDTH_PX = 4736
    const val A4_WIDTH_MM = 210.0
    const val A4_HEIGHT_MM = 297.0
    const val WIDTH_MM: Double = 200.49066666666667        // WIDTH_PX * 25.4 / DPI
    const val A4_HEIGHT_PX = 7015
    const val STRIDE = 592                                  // 4736 / 8, byte-aligned
    const val MAX_BYTES_PER_LINE = 5120
    const val MAX_ROWS = 7100

    /**
     * For example, 210 mm gives 210 * 600 / 25.4 ≈ 4960.6, which cround turns into an Int.
     */
    fun mmToPx(mm: Double): Int = (mm * DPI / 25.4).cround()
}
