package com.calvetor.np2900w.core

import java.util.TreeSet

/**
 * Page-range selection for multi-page documents. Accepts "1-3, 5, 8-" (1-based; an open start or end
 * means the first or last page; descending ranges and garbage tokens are rejected) and returns a sorted,
 * de-duplicated list of 0-based page indices. Blank parts are ignored, so a trailing comma is harmless;
 * a wholly-blank input, or any invalid or out-of-range part, returns null.
 */
object PageRange {

    fun parse(text: String, count: Int): List<Int>? {
        if (count <= 0) return null
        // A TreeSet sorts and merges overlaps, so "1-3,2-4" gives [0, 1, 2, 3].
        val pages = TreeSet<Int>()
        // En and em dashes become '-'. Spaces around a dash are dropped before splitting on spaces,
        // so "1 - 3" stays one range.
        text.replace('–', '-').replace('—', '-').replace(Regex("\\s*-\\s*"), "-")
            .split(',', ';', ' ')
            .map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { piece ->
                val (lo, hi) = if (piece.indexOf('-') < 0) {
                    // single page
                    val n = piece.toIntOrNull() ?: return null
                    n to n
                } else {
                    val dash = piece.indexOf('-')
                    if (piece.indexOf('-', dash + 1) >= 0) return null // multiple dashes
                    val a = piece.substring(0, dash).trim()
                    val b = piece.substring(dash + 1).trim()
                    // "-5" means 1..5 and "8-" means 8..count.
                    val aN = if (a.isEmpty()) 1 else a.toIntOrNull() ?: return null
                    val bN = if (b.isEmpty()) count else b.toIntOrNull() ?: return null
                    aN to bN
                }
                // One bad part rejects the whole input instead of being skipped.
                if (lo < 1 || hi > count || lo > hi) return null
                for (p in lo..hi) pages.add(p - 1)
            }
        val out = pages.toList()
        return if (out.isEmpty()) null else out
    }

    /** Compact label for a 0-based, ascending page list: "1-3, 5, 8-12". */
    fun format(pages: List<Int>, maxGroups: Int = Int.MAX_VALUE): String {
        val sb = StringBuilder()
        var i = 0
        var groups = 0
        while (i < pages.size) {
            var j = i
            while (j + 1 < pages.size && pages[j + 1] == pages[j] + 1) j++
            if (groups == maxGroups) { sb.append(", …"); break }
            if (groups > 0) sb.append(", ")
            sb.append(pages[i] + 1)
            if (j > i) sb.append('-').append(pages[j] + 1)
            groups++
            i = j + 1
        }
        return sb.toString()
    }
}
