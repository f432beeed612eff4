package com.calvetor.np2900w.core

/**
 * A 2-sided job's pages in the order they are sent: the [fronts] (pages 1, 3, 5, ... of [inner])
 * first, then the backs (pages 2, 4, ...), which the printer prints once the stack is turned over.
 */
class DuplexSource(private val inner: PageSource) : PageSource {
    /** How many of the pages sent are fronts: 3 of 5 or of 6. */
    val fronts: Int get() = (inner.pageCount + 1) / 2

    override val pageCount: Int get() = inner.pageCount

    /** The page of [inner] sent at [index]: with 5 pages the order is 0, 2, 4, 1, 3. */
    fun slot(index: Int): Int = if (index < fronts) index * 2 else (index - fronts) * 2 + 1

    override fun pageSizePt(index: Int): Pair<Double, Double> = inner.pageSizePt(slot(index))

    override fun renderGray(index: Int, dpi: Int): GrayPage = inner.renderGray(slot(index), dpi)

    override fun close() = inner.close()
}
