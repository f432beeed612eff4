package com.calvetor.np2900w.core

/** 3-part numeric version compare (major.minor.build) — enough to decide
 *  "is this build newer / equal / older" without pulling in a semver library. */
object FwVersion {

    fun parse(v: String?): IntArray? {
        if (v == null) return null
        val parts = v.removePrefix("v").removePrefix("V").split('.')
        if (parts.size != 3) return null
        // Strict: each part is 1..9 ASCII digits, with no sign. The 9-digit cap keeps every
        // value inside Int, so toInt() cannot throw.
        return IntArray(3) { i ->
            val s = parts[i]
            if (s.isEmpty() || s.length > 9 || s.any { it !in '0'..'9' }) return null
            s.toInt()   // 9 digits max ≤ 999999999 < Int.MAX — cannot throw or go negative
        }
    }

    fun isValid(v: String?): Boolean = parse(v) != null

    /** Negative if a<b, 0 if equal, positive if a>b. Null if either isn't a valid
     *  3-part numeric version. */
    fun compare(a: String?, b: String?): Int? {
        val pa = parse(a) ?: return null
        val pb = parse(b) ?: return null
        for (i in 0..2) if (pa[i] != pb[i]) return pa[i].compareTo(pb[i])
        return 0
    }
}
