/*
 * Builds a framed message by first reserving NplSpec.HEADER zero bytes. Chained calls then append
 * little-endian values, raw bytes and length-prefixed UTF-8 strings. toByteArray stamps the header
 * with the type and payload length, so it must follow all appends.
 */
package com.calvetor.np2900w.core

import java.io.ByteArrayOutputStream

class NplWriter(private val type: Int) {
    private val buffer = ByteArrayOutputStream()

    init {
        buffer.write(ByteArray(NplSpec.HEADER))
    }

    fun u8(v: Int): NplWriter {
        buffer.write(v and 0xff)
        return this
    }

    fun u16(v: Int): NplWriter {
        buffer.write(v and 0xff)
        buffer.write((v ushr 8) and 0xff)
        return this
    }

    fun u32(v: Long): NplWriter {
        for (i in 0 until 4) {
            buffer.write(((v ushr (8 * i)) and 0xffL).toInt())
        }
        return this
    }

    fun bytes(d: ByteArray): NplWriter {
        buffer.write(d)
        return this
    }

    fun str(s: String?): NplWriter {
        var bytes = (s ?: "").toByteArray(Charsets.UTF_8)
        var n = bytes.size
        if (n > 255) {
            n = 255
            // The one-byte length prefix caps a string at 255 bytes, and this steps back past
            // UTF-8 continuation bytes so a character is not split; e.g. a two-byte character at
            // indices 254–255 gives n=254.
            while (n > 0 && (bytes[n].toInt() and 0xc0) == 0x80) n--
        }
        buffer.write(n)
        buffer.write(bytes, 0, n)
        return this
    }

    fun toByteArray(): ByteArray {
        val bytes = buffer.toByteArray()
        header(bytes, type, bytes.size - NplSpec.HEADER)
        return bytes
    }

    companion object {
        fun header(dst: ByteArray, type: Int, length: Int) {
            dst[0] = 'N'.code.toByte()
            dst[1] = 'W'.code.toByte()
            dst[2] = type.toByte()
            dst[3] = NplSpec.ENC_RAW.toByte()
            for (i in 0 until 4) {
                // Payload length fills the last four header bytes, least significant first.
                dst[NplSpec.HEADER - 4 + i] = ((length ushr (8 * i)) and 0xff).toByte()
            }
        }
    }
}
