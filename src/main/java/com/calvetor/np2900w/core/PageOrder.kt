package com.calvetor.np2900w.core

import kotlin.math.max

/**
 * Copy-count limits: copies stay within [MAX_COPIES] and the total
 * sheets of a job within [MAX_SHEETS].
 */
object PageOrder {
    /** Most copies of one job. */
    const val MAX_COPIES = 999

    /** Most sheets in one job. */
    const val MAX_SHEETS = 65535

    /** Most copies allowed for [sheetsPerCopy] sheets per copy, at least 1. */
    fun maxCopiesFor(sheetsPerCopy: Int): Int =
        (MAX_SHEETS / max(1, sheetsPerCopy)).coerceAtMost(MAX_COPIES).coerceAtLeast(1)

    /** Clamp a requested copy count to 1..[maxCopiesFor]. */
    fun clampCopies(copies: Int, sheetsPerCopy: Int): Int =
        copies.coerceIn(1, maxCopiesFor(sheetsPerCopy))

}
