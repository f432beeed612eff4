package com.calvetor.np2900w.core

/**
 * One rendered sheet. [pixels] are row-major grey (0 black .. 255 white)
 * `width` wide and `height` tall; [sheetWidthMm] and [sheetHeightMm] are the
 * physical sheet the picture depicts, kept apart from the picture's own pixel
 * aspect. [turned] flags a raster drawn rotated, and [fullBleed] a borderless
 * source page.
 */
class SheetImage(
    val width: Int,
    val height: Int,
    val pixels: ByteArray,
    val sheetWidthMm: Double,
    val sheetHeightMm: Double,
    val turned: Boolean = false,
    val fullBleed: Boolean = false,
) {
    /**
     * A copy reduced to at most [maxHeight] rows by averaging whole-pixel
     * blocks. The sheet size and flags ride along.
     */
    fun shrink(maxHeight: Int): SheetImage {
        // The block size is the ceiling of height / maxHeight. For example, 3300 rows with
        // maxHeight 1000 gives f = 4, which leaves 825 rows. A maxHeight of zero divides by zero.
        val f = maxOf(1, (height + maxHeight - 1) / maxHeight)
        // Returns this same instance, not a copy, when no reduction is needed.
        if (f == 1) return this
        val ow = (width + f - 1) / f
        val oh = (height + f - 1) / f
        val out = ByteArray(ow * oh)
        for (oy in 0 until oh) for (ox in 0 until ow) {
            var s = 0; var n = 0
            for (sy in oy * f until minOf(height, oy * f + f)) {
                for (sx in ox * f until minOf(width, ox * f + f)) { s += pixels[sy * width + sx].toInt() and 0xFF; n++ }
            }
            // Rounded mean of the block. n is never zero because every block starts inside the
            // picture.
            out[oy * ow + ox] = ((s + n / 2) / n).toByte()
        }
        return SheetImage(ow, oh, out, sheetWidthMm, sheetHeightMm, turned, fullBleed)
    }
}
