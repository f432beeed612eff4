package com.calvetor.np2900w.core

import java.io.OutputStream

/**
 * Streaming per-page encoder: feed the page's bits top-to-bottom one line at a
 * time and get the encoded payload out, without holding the rendered bitmap.
 *
 * Runs of identical lines (up to 256) are written as one record:
 *
 *  - **plain** — `[count-1][runs…]`, every line coded on its own.
 *  - **v32** — `[count-1][ref][runs…]`, where `ref=32` means the runs code the
 *    XOR of the line with the line 32 rows earlier, used whenever that is
 *    shorter than the plain coding; `ref=0` means a plain line.
 *
 * Memory: one previous line + the chosen encoding; v32 also keeps a 32-line
 * ring (32 × [bpl]).
 */
class NplPageCoder(
    private val out: OutputStream,
    private val bpl: Int,
    private val rows: Int,
    private val v32: Boolean = false,
) {
    private val plain = ByteArray(PwgLineEncoder.maxEncodedLength(bpl))
    private val prev = ByteArray(bpl)  // rows[y-1]

    /** Ring of the last 32 lines, indexed by y % 32 (empty unless [v32]). */
    private val hist = if (v32) Array(32) { ByteArray(bpl) } else emptyArray()

    private var written = 0
    /** Number of identical lines in the run not yet emitted to [out]. */
    private var pending = 0   // 0 = none buffered, 1..256 = lines in the current run
    private var useXor = false
    private var ref = 0
    private var encLen = 0 // length of the chosen line encoding

    // Scratch reused every line — nothing below allocates per line.
    private val xorRuns = ByteArray(if (v32) PwgLineEncoder.maxEncodedLength(bpl) else 0)
    private val diff = ByteArray(if (v32) bpl else 0)

    /** Encode the next line ([line] holds at least [bpl] bytes; a longer scratch buffer is fine). */
    fun writeLine(line: ByteArray) {
        require(line.size >= bpl) { "line must be $bpl bytes" }
        check(written < rows) { "more lines than the page declared" }

        // Runs cap at 256 lines so count-1 fits one byte; a 257th identical line starts a new
        // record.
        if (pending in 1..255 && sameAsPrev(line)) {
            pending++
        } else {
            // Flush first: it reads plain and xorRuns, which the encoding below overwrites.
            flush()
            System.arraycopy(line, 0, prev, 0, bpl)
            encLen = PwgLineEncoder.encode(line, bpl, plain)
            useXor = false
            ref = 0
            // Needs 32 earlier lines in the ring, so the first 32 lines are always plain.
            if (v32 && written >= 32) {
                // This slot equals written % 32, so it must be read before the ring copy below
                // replaces it.
                val reference = hist[(written - 32) % 32]
                for (i in 0 until bpl) diff[i] = (line[i].toInt() xor reference[i].toInt()).toByte()
                val n = PwgLineEncoder.encode(diff, bpl, xorRuns)
                // Strictly shorter only; on a tie the plain coding is kept with ref 0.
                if (n < encLen) {
                    useXor = true; encLen = n; ref = 32
                }
            }
            pending = 1
        }
        if (v32) {
            // Every line goes into the ring: a later line's delta must be able
            // to reach back to this line's content, however it was coded.
            System.arraycopy(line, 0, hist[written % 32], 0, bpl)
        }
        written++
    }

    private fun sameAsPrev(line: ByteArray): Boolean {
        for (i in 0 until bpl) if (line[i] != prev[i]) return false
        return true
    }

    /** Emit whatever run is buffered. */
    private fun flush() {
        if (pending == 0) return
        // Only the low byte is written: pending 1..256 becomes 0..255.
        out.write(pending - 1)
        if (v32) out.write(ref)
        out.write(if (useXor) xorRuns else plain, 0, encLen)
        pending = 0
    }

    /** Flush the tail and assert the page length matches what the job declared. */
    fun finish() {
        // Checked before flushing, so a row-count mismatch throws without emitting the tail.
        check(written == rows) { "page declared $rows rows, got $written" }
        flush()
    }
}
