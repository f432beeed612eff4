package com.calvetor.np2900w.core

/**
 * Job phase codes as reported by the board. An unknown code maps to
 * [Idle].
 */
enum class BoardJobPhase(val code: Long) {
    /**
     * Each code is fixed explicitly, so reordering these entries does not change what the board's
     * numbers mean.
     */
    Idle(0),
    Receiving(1),
    Printing(2),
    Waiting(3),
    Held(4),
    NotReady(5),
    /** Two-sided job between its passes: the sheets wait to be turned over. */
    Flip(6);

    companion object {
        /**
         * Any code outside 0..6 reads as Idle rather than throwing, e.g. of(9) returns Idle.
         */
        fun of(v: Long): BoardJobPhase = entries.firstOrNull { it.code == v } ?: Idle
    }
}
