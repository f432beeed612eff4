package com.calvetor.np2900w.core

import kotlin.math.pow

/**
 * Gray-to-1-bit conversion: contrast-normalise (autolevel from white/black points) →
 * a darkness gamma curve → 32×32 blue-noise dither (black if thresh >= gray).
 */
class Halftone(val whitePoint: Int = 247, val blackPoint: Int = 0,
               val darkness: Int = 0) {

    init {
        require(whitePoint in 1..255) { "whitePoint" }
        require(blackPoint in 0 until whitePoint) { "blackPoint" }
        require(darkness in -5..5) { "darkness" }
    }

    /** Raw luminance 0..255 → normalised 0..255. Computed once.
     *  whitePoint <= blackPoint is rejected above, so the span is always positive. */
    private val tone = IntArray(256).also { conv ->
        val span = (whitePoint - blackPoint).toDouble()
        for (v in 0..255) conv[v] = when {
            v >= whitePoint -> 255
            v <= blackPoint -> 0
            else -> (255.0 * (v - blackPoint) / span).cround()
        }
        if (darkness != 0) {
            val exp = 2.0.pow(darkness * DARKNESS_STEP)
            for (v in conv.indices) conv[v] = (255.0 * (conv[v] / 255.0).pow(exp)).cround()
        }
    }

    /**
     * Convert one raw gray row ([width] px starting at [gray][off]) to a MSB-first packed
     * 1-bit row into [bits]. The dither position is derived from the pixel index within the
     * row (`x % 32`) and the row [y] (`y % 32`), so the pattern is the same whether rows are
     * dithered one at a time or over a whole page. Pixel 0 is the MSB.
     */
    fun ditherRow(gray: ByteArray, off: Int, width: Int, y: Int, bits: ByteArray) {
        require(width > 0)
        val row = (width + 7) ushr 3
        val noise = BlueNoise.table
        val rowOff = (y and 31) * 32
        var x = 0
        for (nx in 0 until row) {
            var cnt = minOf(8, width - x)
            var batch = 0
            while (cnt-- > 0) {
                val lvl = tone[gray[off + x].toInt() and 0xFF]
                val thresh = noise[(x and 31) + rowOff]
                // black when `thresh >= level`, else white
                batch = (batch shl 1) or (if (thresh >= lvl) 0 else 1)
                x++
            }
            // MSB-first left-shift preserves pixel order; pad the final byte with 1 bits
            val pad = 8 - minOf(8, width - (nx shl 3))
            if (pad < 8) batch = (batch shl pad) or ((1 shl pad) - 1)
            bits[nx] = batch.toByte()
        }
    }

    /** A copy of the 256-entry tone curve used by [ditherRow]. */
    fun toneCurve(): IntArray = tone.copyOf()

    companion object {
        /** Exponent step per darkness unit: the tone curve is raised to 2^(darkness * DARKNESS_STEP). */
        const val DARKNESS_STEP = 0.16
    }
}
