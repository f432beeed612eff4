package com.calvetor.np2900w.core

/**
 * The one sheet-row loop for every consumer of a rendered page: plan the
 * layout, set up the stroke-weight stage when darkness is nonzero, and pump
 * rows in order.
 */
object SheetRaster {
    /** Drive [g] through [placer] and call [body] with each device row's bits:
     *  body(y, bits) for y in 0 until the placer's output rows -- the buffer
     *  is reused across rows, so copy what you keep.
     *
     *  With [darkness] nonzero the rows come from the StrokeWeight stage. */
    fun forEachRow(
        g: GrayPage,
        placer: PagePlacer,
        darkness: Int,
        fullBleedFit: Boolean,
        fullBleedMarginMm: Double,
        body: (y: Int, bits: ByteArray) -> Unit,
    ) {
        val layout = placer.plan(g.width, g.height, PagePlacer.modeFor(g, fullBleedFit), fullBleedMarginMm)
        // The stroke stage exists only for nonzero darkness, which StrokeWeight itself rejects.
        val strokes = if (darkness != 0) StrokeWeight(placer, g.pixels, g.stride, layout, darkness) else null
        // Both buffers are fixed: STRIDE bytes hold WIDTH_PX one-bit pixels, and the grey row has one
        // byte per pixel.
        val bits = ByteArray(DeviceGrid.STRIDE)
        val grey = ByteArray(DeviceGrid.WIDTH_PX)
        repeat(placer.outputRows) { y ->
            if (strokes == null) placer.produceRow(g.pixels, g.stride, layout, y, bits, grey)
            else strokes.produceRow(y, bits)
            // The same bits array is passed for every row.
            body(y, bits)
        }
    }
}
