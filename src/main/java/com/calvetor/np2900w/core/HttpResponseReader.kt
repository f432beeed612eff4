/*
 * Parses one HTTP/1.x response from a raw stream through a fixed 8192-byte buffer shared by head
 * and body parsing. Call readStatusAndHeaders first; its HttpHead then tells readBody whether to
 * read no body, chunks, a fixed length or everything up to end of stream. Bytes read past the
 * blank line stay in the buffer, so the body starts exactly where the head ended.
 */
package com.calvetor.np2900w.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.HashMap
import java.util.Locale

/**
 * Reads ONE http/1.1 response (head + body) from a [java.io.InputStream] through its own
 * small buffer. Body handling honors status, content-length, chunked, and
 * falls back to close-delimited — best-effort http/1.1.
 */
class HttpResponseReader(private val s: InputStream) {

    /** Intake buffer for reads from [s]. */
    private val buf = ByteArray(8192)
    /**
     * Unread bytes are buf[off until dataEnd]; both are reset to zero once all of them are
     * consumed.
     */
    private var off = 0; private var dataEnd = 0

    /**
     * Appends into the free tail of buf and returns false at end of stream; a full buffer means
     * one line filled all 8192 bytes.
     */
    private fun fill(): Boolean {
        if (off == dataEnd) { off = 0; dataEnd = 0 }   // all consumed — recycle
        if (dataEnd == buf.size) throw HttpTransportException("HTTP header line too long")
        val n = s.read(buf, dataEnd, buf.size - dataEnd)
        if (n <= 0) return false
        dataEnd += n; return true
    }

    /** Next line with its LF or CRLF ending stripped; null at EOF. */
    private fun readLine(): String? {
        while (true) {
            var nl = -1
            for (i in off until dataEnd) if (buf[i] == '\n'.code.toByte()) { nl = i; break }
            if (nl >= 0) {
                var len = nl - off
                if (len > 0 && buf[nl - 1] == '\r'.code.toByte()) len--
                val line = String(buf, off, len, Charsets.US_ASCII); off = nl + 1
                return line
            }
            // Moves the unread partial line to the front so fill has room, e.g. off=8000 and
            // dataEnd=8192 copy 192 bytes to index 0.
            if (off > 0) { System.arraycopy(buf, off, buf, 0, dataEnd - off); dataEnd -= off; off = 0 }
            if (!fill()) return null
        }
    }

    private fun readExact(len0: Long, dst: ByteArrayOutputStream) {
        var remaining = len0
        while (remaining > 0) {
            // Buffer drained mid-body: end of stream here means the body was cut short.
            if (off == dataEnd) { off = 0; dataEnd = 0; if (!fill()) throw HttpTransportException("connection closed mid-body") }
            val n = minOf(remaining, (dataEnd - off).toLong()).toInt()
            dst.write(buf, off, n); off += n; remaining -= n
        }
    }

    fun readStatusAndHeaders(): HttpHead {
        var statusLine: String
        // Blank lines before the status line are skipped.
        do { statusLine = readLine() ?: throw HttpTransportException("connection closed before HTTP status") } while (statusLine.isEmpty())
        if (!statusLine.startsWith("HTTP/1.") || statusLine.length < 12)
            throw HttpTransportException("not an HTTP response: $statusLine")
        // In "HTTP/1.1 404 Not Found", characters 9..11 are "404" and the reason starts at index
        // 13.
        val status = statusLine.substring(9, 12).toIntOrNull()
            ?: throw HttpTransportException("bad HTTP status: $statusLine")
        val reason = if (statusLine.length > 13) statusLine.substring(13) else ""
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine() ?: throw HttpTransportException("connection closed inside HTTP headers")
            if (line.isEmpty()) break
            // Lines with no colon, or starting with one, are dropped.
            val colon = line.indexOf(':'); if (colon <= 0) continue
            headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
        }
        return HttpHead(status, reason, headers)
    }

    fun readBody(head: HttpHead): ByteArray {
        val body = ByteArrayOutputStream()
        // HTTP defines these statuses as never having a body.
        if (head.statusCode in 100..199 || head.statusCode == 204 || head.statusCode == 304) return ByteArray(0)
        when {
            head.chunked -> while (true) {
                val sizeLine = readLine() ?: throw HttpTransportException("connection closed inside chunked body")
                val semi = sizeLine.indexOf(';'); val hex = if (semi >= 0) sizeLine.substring(0, semi) else sizeLine
                val chunk = hex.trim().toIntOrNull(16) ?: throw HttpTransportException("bad chunk size: $hex")
                // A zero-size chunk ends the body; trailer lines are read and discarded up to the
                // blank line or end of stream.
                if (chunk == 0) { do { val t = readLine() } while (t != null && t.isNotEmpty()); break }
                readExact(chunk.toLong(), body); readLine() // drop the CRLF that terminates the chunk data
            }
            head.contentLength != null -> readExact(head.contentLength!!, body)
            else -> {
                // Bytes already buffered belong to the body and must be written before the rest of
                // the stream.
                if (dataEnd > off) { body.write(buf, off, dataEnd - off); off = dataEnd }
                s.copyTo(body) // Connection: close delimiting
            }
        }
        return body.toByteArray()
    }
}
