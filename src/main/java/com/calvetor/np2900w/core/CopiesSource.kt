/*
 * Makes a page source repeat in order once per copy, mapping each outer index back into the inner
 * range by modulo.
 */
package com.calvetor.np2900w.core

/** Repeats a PageSource `copies` times: 1,2,3,...,1,2,3,... */
class CopiesSource(private val inner: PageSource, val copies: Int) : PageSource {
    init {
        require(copies >= 1)
    }
    override val pageCount: Int get() = inner.pageCount * copies
    /**
     * With 3 inner pages and 2 copies, index 4 gives 4 % 3 = 1, the second page.
     */
    override fun pageSizePt(index: Int): Pair<Double, Double> = inner.pageSizePt(index % inner.pageCount)
    override fun renderGray(index: Int, dpi: Int): GrayPage = inner.renderGray(index % inner.pageCount, dpi)
    override fun close() = inner.close()
}
