package com.calvetor.np2900w.core

import kotlin.math.max

/** Full-bleed detection on a grayscale page: any ink within the edge margin. */
object PageAnalysis {
    /**
     * Gray values 0–239 count as ink; 240–255 count as paper.
     */
    const val INK_THRESHOLD = 240

    fun isFullBleed(gray: ByteArray, width: Int, height: Int, stride: Int, edgeMm: Double = 3.0): Boolean {
        // The margin is never under one pixel, however small edgeMm is.
        val e = max(1, DeviceGrid.mmToPx(edgeMm))
        // A page no larger than both margins has no interior and is reported as not full bleed.
        if (width <= 2 * e || height <= 2 * e) return false
        // Each edge is scanned a full margin deep.
        for (y in 0 until e) {
            if (hasInk(gray, y * stride, width)) return true
            if (hasInk(gray, (height - 1 - y) * stride, width)) return true
        }
        // Top and bottom bands are already scanned, so the side strips cover only the rows
        // between.
        for (y in e until height - e) {
            if (hasInk(gray, y * stride, e)) return true
            if (hasInk(gray, y * stride + width - e, e)) return true
        }
        return false
    }

    private fun hasInk(g: ByteArray, off: Int, n: Int): Boolean {
        // Masking reads the signed byte as 0–255, so 0xF0 and above count as paper.
        for (i in off until off + n) if ((g[i].toInt() and 0xFF) < INK_THRESHOLD) return true
        return false
    }
}
