package com.calvetor.np2900w.core

/**
 * PWG raster run-length line encoder: repeat groups of up to 128 equal bytes
 * and literal groups of up to 128 bytes.
 */
object PwgLineEncoder {
    /**
     * One header byte per started 128-byte literal group. For example, n = 300 gives 303.
     */
    fun maxEncodedLength(n: Int) = n + (n + 127) / 128

    /**
     * Encode [line] (exactly [n] bytes) into [dst]; returns bytes written. [dst]
     * must be at least [maxEncodedLength]`(n)`.
     */
    fun encode(line: ByteArray, n: Int, dst: ByteArray): Int {
        // Returns before the size check, so an empty line accepts any dst.
        if (n == 0) return 0
        require(dst.size >= maxEncodedLength(n)) { "dst too small" }
        var op = 0
        var i = 0
        var lit = -1 // start of the pending literal run, or -1
        fun flush(to: Int) { // literal line[lit..to), split into 128-byte groups
            var s = lit
            while (s < to) {
                val c = minOf(128, to - s)
                // Literal header for c bytes: c = 1 gives 0, and c = 128 gives -127.
                dst[op++] = (1 - c).toByte() // same byte as 257 - c
                line.copyInto(dst, op, s, s + c)
                op += c
                s += c
            }
        }
        while (i < n) {
            val v = line[i]
            var r = 1
            while (r < 128 && i + r < n && line[i + r] == v) r++
            // A 2-run counts as a run only when no literal is pending.
            val run = r >= 3 || (r == 2 && lit < 0)
            if (run) {
                if (lit >= 0) {
                    flush(i)
                    lit = -1
                }
                // The count includes the first byte, so a 2-run writes 1 and a 128-run writes 127.
                dst[op++] = (r - 1).toByte() // 1..127
                dst[op++] = v
                i += r
            } else {
                if (lit < 0) lit = i
                i += r
                val len = i - lit
                // A non-run step adds one or two bytes, so the length can reach 129. Only the
                // first 128 are flushed, and any last byte stays pending.
                if (len >= 128) {
                    val c = minOf(128, len)
                    val to = lit + c
                    flush(to)                // emits a full 128 group
                    lit = if (i - to > 0) to else -1 // keep the remainder pending
                }
            }
        }
        // Any literal still pending at the end of the line is written here.
        if (lit >= 0) flush(n)
        return op
    }
}
