/*
 * Reads fields from a frame in order through one cursor; each fixed-size read checks bounds first
 * and throws NplFormatException, without moving the cursor, when too few bytes remain.
 */
package com.calvetor.np2900w.core

/** Cursor-based little-endian / length-prefixed reader over a frame. */
class NplReader(private val p: ByteArray) {
    private var at = 0

    private fun need(n: Int) {
        if (n < 0 || at + n > p.size) throw NplFormatException("NPL frame too short")
    }

    fun u8(): Int {
        need(1); return p[at++].toInt() and 0xFF
    }

    fun u16(): Int {
        need(2)
        // Low byte comes first, so bytes 0x34 0x12 give 0x1234; the cursor advances only after the
        // value is built.
        return (p[at].toInt() and 0xFF) or ((p[at + 1].toInt() and 0xFF) shl 8).also { at += 2 }
    }

    fun u32(): Long {
        need(4)
        var v = 0L
        // The result is a Long, so values above Int.MAX_VALUE stay positive.
        for (i in 0 until 4) v = v or ((p[at + i].toLong() and 0xFF) shl (8 * i))
        at += 4; return v
    }

    fun bytes(n: Int): ByteArray {
        need(n)
        val r = p.copyOfRange(at, at + n); at += n; return r
    }

    /** Bytes left to consume. */
    val remaining: Int get() = p.size - at

    /** u8-prefixed UTF-8 string. */
    fun str(): String {
        val n = u8(); return String(bytes(n), Charsets.UTF_8)
    }

    /** The rest of the payload as UTF-8. */
    fun rest(): String {
        val r = String(p, at, p.size - at, Charsets.UTF_8); at = p.size; return r
    }
}
