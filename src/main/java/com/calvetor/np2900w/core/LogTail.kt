package com.calvetor.np2900w.core

object LogTail {
    /** How much of a saved log is loaded for display. */
    const val MAX = 500

    /**
     * The lines of [all] that start with [day], newest [MAX].
     */
    fun today(all: List<String>, day: String): List<String> =
        all.filter { it.startsWith(day) }.takeLast(MAX)

    /**
     * [tail] with the lines of [heard] it does not already contain appended, so the same
     * event is not listed twice.
     */
    fun merge(tail: List<String>, heard: List<String>): List<String> {
        // Only lines already in tail are dropped. Repeats within heard itself are kept.
        val shown = tail.toHashSet()
        return tail + heard.filter { it !in shown }
    }
}
