package com.calvetor.np2900w.core

/**
 * Restricts a [PageSource] to an ordered subset of pages. Pagination and rendering delegate to the
 * wrapped source, remapping the local 0-based index to the original page.
 */
class PagesSource(private val inner: PageSource, private val pages: List<Int>) : PageSource {

    /**
     * An empty list, or any index outside the wrapped source, throws IllegalArgumentException at
     * construction.
     */
    init { require(pages.isNotEmpty() && pages.all { it in 0 until inner.pageCount }) }

    override val pageCount: Int get() = pages.size

    override fun pageSizePt(index: Int): Pair<Double, Double> = inner.pageSizePt(pages[index])

    override fun renderGray(index: Int, dpi: Int): GrayPage = inner.renderGray(pages[index], dpi)

    /**
     * Closing this wrapper also closes the wrapped source.
     */
    override fun close() = inner.close()
}
