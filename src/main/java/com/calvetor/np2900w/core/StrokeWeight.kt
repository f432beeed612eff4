package com.calvetor.np2900w.core

import kotlin.math.abs

/**
 * Darkness made of the drawing's own marks.
 *
 * Rows are altered at the strokes' edges before dithering, rather than
 * through a tone curve. **Darken** inks paper pixels that touch near-black
 * on any of their four sides; **Lighten** erases near-black pixels at the
 * edge of a dark run. A blue-noise threshold picks which edge pixels change,
 * each darkness step owning a fifth of the range.
 *
 * Rows are held in a five-row ring, so only a few rows are kept at once.
 */
class StrokeWeight(
    private val p: PagePlacer,
    private val src: ByteArray,
    private val srcStride: Int,
    private val l: PagePlacer.Layout,
    private val darkness: Int,        // negative lightens, positive darkens
) {
    /** Pixels changed so far. */
    var changed = 0L
        private set

    private val width = p.widthPx
    private val rows = p.outputRows
    /**
     * limit runs from 51 to 255. Pixels whose blue-noise threshold falls below it change, so
     * darkness 5 changes every eligible edge pixel.
     */
    private val limit = abs(darkness) * 51              // each step owns a 0.2-grey band

    private val paper = p.whitePoint                     // white paper after the user levels
    private val ring = Array(5) { ByteArray(width) }
    private val ringRow = IntArray(5) { -1 }
    private val ringInk = BooleanArray(5)                // does the row hold any near-black?
    private val blank = ByteArray(width) { 0xFF.toByte() }
    private val out = ByteArray(width)

    init {
        // Zero is refused; callers skip this stage instead.
        require(darkness in -5..5 && darkness != 0) { "darkness" }
    }

    /** Produce darkness-rendered device row [y] into [bits]. */
    fun produceRow(y: Int, bits: ByteArray) {
        // inkFlag must be read straight after each row() call, because the next call overwrites
        // it.
        val above = row(y - 1); val hasA = inkFlag
        val here = row(y); val hasH = inkFlag
        val below = row(y + 1); val hasB = inkFlag
        // Rows y-2 to y+1 take distinct slots of the five-slot ring, so fetching above2 does not
        // evict the other rows.
        val above2 = row(y - 2)
        // Edits go to a copy so the ring row stays unaltered for the neighbour tests of later
        // rows.
        System.arraycopy(here, 0, out, 0, width)

        // Nothing can change unless the rows in reach hold ink.
        val th = BlueNoise.table; val off = (y and 31) * 32
        var bolted = 0L
        if (darkness > 0 && (hasH || hasA || hasB)) {
            // Ink paper pixels with near-black on any of their four sides.
            for (x in 0 until width) {
                // Only pixels at or above the paper level are darkened.
                if ((here[x].toInt() and 0xFF) < paper) continue
                val left = x > 0 && (here[x - 1].toInt() and 0xFF) <= INK
                val right = x + 1 < width && (here[x + 1].toInt() and 0xFF) <= INK
                // Skipped when no side is near-black; the left and right tests fall back to false
                // at the row ends.
                if (!left && !right && (above[x].toInt() and 0xFF) > INK && (below[x].toInt() and 0xFF) > INK) continue
                if (th[off + (x and 31)] < limit) { out[x] = 0x00; bolted++ }
            }
        } else if (darkness < 0 && hasH) {
            // Erase a near-black pixel at the edge of a run: paper on one side
            // and the run going on along the other (two pixels of it on the
            // left or upper side).
            for (x in 0 until width) {
                if ((here[x].toInt() and 0xFF) > INK) continue
                val left = if (x > 0) here[x - 1].toInt() and 0xFF else 255
                val left2 = if (x > 1) here[x - 2].toInt() and 0xFF else 255
                val right = if (x + 1 < width) here[x + 1].toInt() and 0xFF else 255
                val up = above[x].toInt() and 0xFF
                val down = below[x].toInt() and 0xFF
                val up2 = above2[x].toInt() and 0xFF
                // && binds tighter than ||, so this is four alternatives. Runs must continue two
                // pixels on the left or upper side, which leaves one-pixel lines alone.
                val edge = left >= paper && right <= INK || right >= paper && left <= INK && left2 <= INK ||
                    up >= paper && down <= INK || down >= paper && up <= INK && up2 <= INK
                if (edge && th[off + (x and 31)] < limit) { out[x] = 0xFF.toByte(); bolted++ }
            }
        }
        changed += bolted
        p.ditherGray(out, y, bits)
    }

    private var inkFlag = false       // set by row(): does this source row hold ink?

    /** Rendered grey row [y] from the ring, or a blank row off the sheet. */
    private fun row(y: Int): ByteArray {
        // Rows off the sheet read as white with no ink.
        if (y !in 0 until rows) { inkFlag = false; return blank }
        val slot = y % 5
        if (ringRow[slot] != y) {
            p.produceGray(src, srcStride, l, y, ring[slot])
            ringRow[slot] = y
            // The ink test runs once per fill and is cached for later reuse of the slot.
            ringInk[slot] = ring[slot].any { (it.toInt() and 0xFF) <= INK }
        }
        inkFlag = ringInk[slot]
        return ring[slot]
    }

    companion object {
        /**
         * Values at or below this count as near-black.
         */
        const val INK = 32
    }
}
