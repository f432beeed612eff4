package com.calvetor.np2900w.core

/**
 * Raw placement maths inputs: mm offsets and the white ceiling, validated
 * by [parse].
 */
data class PlacementInput(
    val shiftY: Double, val shiftX: Double,
    val white: Int, val left: Double, val top: Double,
    /** Full-bleed margin, in mm. */
    val fullBleedMargin: Double,
) {
    /** Placement line for the support log, so a pasted log says exactly
     *  what was in effect. */
    fun logLine(darkness: Int, fullBleed: Boolean): String =
        "settings: shiftY=$shiftY shiftX=$shiftX left=$left top=$top white=$white " +
            "darkness=$darkness fullbleed=$fullBleed/${fullBleedMargin}mm"

    companion object {
        /** Parse from field values, in order: shiftY, shiftX, white, left,
         *  top, fullBleedMargin. Returns null if any field is malformed OR
         *  out of its range. */
        fun parse(f: List<String>): PlacementInput? {
            // A list with fewer or more fields is rejected, not padded.
            if (f.size != 6) return null
            // A comma becomes a dot, so "1,5" reads as 1.5. Both bounds are inclusive.
            val shiftY = parseMm(f[0]) ?: return null
            val shiftX = parseMm(f[1]) ?: return null
            // White must be a whole number from 128 to 255, so "200.5" is rejected.
            val white = f[2].trim().toIntOrNull()?.takeIf { it in 128..255 } ?: return null
            val left = parseMm(f[3]) ?: return null
            val top = parseMm(f[4]) ?: return null
            // The margin also goes through parseMm's ±30 limit, so its valid range is 0 to 30 mm.
            val fbm = parseMm(f[5])?.takeIf { it >= 0.0 } ?: return null
            return PlacementInput(shiftY, shiftX, white, left, top, fbm)
        }

        // mm, accepting a decimal comma; limited to ±30.
        private fun parseMm(s: String): Double? =
            s.replace(',', '.').trim().toDoubleOrNull()?.takeIf { it in -30.0..30.0 }
    }
}
