package com.calvetor.np2900w.core

/**
 * A set of pages that can each be rendered to a grayscale bitmap on demand, one page at a time.
 */
interface PageSource : AutoCloseable {
    /** Number of addressable pages. */
    val pageCount: Int

    /** Size of page [index] in PDF points (1/72"). */
    fun pageSizePt(index: Int): Pair<Double, Double>

    /** Render [index] to a grayscale bitmap at [dpi]. */
    fun renderGray(index: Int, dpi: Int): GrayPage
}
