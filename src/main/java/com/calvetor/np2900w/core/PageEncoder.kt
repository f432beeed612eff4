package com.calvetor.np2900w.core

/**
 * Document page → pixel encode: renders a source page grayscale at
 * 600 DPI, places it with the shared [PagePlacer], and encodes rows
 * straight through the NPL row sink without materializing the whole
 * 1-bit sheet.
 *
 * @param halftone ditherer.
 * @param placement placement settings.
 * @param fullBleedFit full-bleed fit.
 * @param fullBleedMarginMm full-bleed margin in mm.
 */
class PageEncoder(
    private val halftone: Halftone,
    private val placement: PlacementSettings,
    private val fullBleedFit: Boolean,
    private val fullBleedMarginMm: Double,
) {
    /**
     * Render source page [p] and encode its raster rows directly
     * into the NPL stream.
     *
     * @param alive cooperative cancellation: checked every 1024 rows;
     *   when it returns false a
     *   [java.util.concurrent.CancellationException] is thrown.
     * @throws RenderFailedException when the source can't render
     *   the page.
     */
    fun encode(doc: PageSource, p: Int, v32: Boolean = false,
               alive: () -> Boolean = { true }): NplPage {
        // 600 matches the DPI that PageGeometry uses for widthPx and rows.
        val g = try { doc.renderGray(p, 600) }
        catch (e: Exception) {
            // Cancellation passes through unwrapped; any other failure becomes a render failure.
            if (e is java.util.concurrent.CancellationException) throw e
            throw RenderFailedException(e)
        }
        val (w, h) = doc.pageSizePt(p)
        // Geometry comes from this page's own point size, so pages of different sizes each get
        // their own placement.
        val pp = PagePlacer(halftone, placement, PageGeometry.forPage(w, h))
        // Dither each output row straight into the codec's compress loop.
        return NplClient.encodePage(pp.widthPx, pp.outputRows, v32) { row ->
            SheetRaster.forEachRow(g, pp, halftone.darkness,
                fullBleedFit, fullBleedMarginMm) { y, bytes ->
                row.writeLine(bytes)
                // Checked after the row is written, at rows 0, 1024, 2048 and so on. The throw
                // escapes through the encode callback.
                if ((y and 0x3FF) == 0 && !alive())
                    throw java.util.concurrent.CancellationException("canceled")
            }
        }
    }

    /** Render and encode source page [p] as a plain (not V32) page. */
    fun encodePage(doc: PageSource, p: Int): NplPage = encode(doc, p)
}
