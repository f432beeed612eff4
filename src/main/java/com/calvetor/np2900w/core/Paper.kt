package com.calvetor.np2900w.core

import kotlin.math.max

/**
 * Paper sizes. Point dimensions are page sizes in 1/72"; pixel dimensions are derived at a given dpi
 * via [widthPx]/[heightPx].
 */
enum class Paper(val key: String, val wPt: Double, val hPt: Double) {
    A4("A4", 595.28, 841.89),
    A5("A5", 419.53, 595.28),
    A6("A6", 297.64, 419.53),
    B5("B5", 498.90, 708.66),
    Letter("Letter", 612.0, 792.0);

    /**
     * Rounds to the nearest pixel, with a minimum of 1. A4 at 600 dpi gives 595.28 / 72 × 600 ≈
     * 4960.67, so 4961.
     */
    fun widthPx(dpi: Int): Int = max(1, kotlin.math.round(wPt / 72.0 * dpi).toInt())
    fun heightPx(dpi: Int): Int = max(1, kotlin.math.round(hPt / 72.0 * dpi).toInt())
}
