package com.calvetor.np2900w.core

import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks a board about itself with a plain `GET /api/info` over a raw owned socket.
 * Cancelling the call closes the socket, so a stalled board cannot hold it open.
 */
object BoardProbe {
    /**
     * Returns null when the board cannot be reached, answers with a non-200 status, or does not
     * report itself as an NP2900W.
     */
    suspend fun probe(host: String, timeoutMs: Int, port: Int = 80): BoardInfo? =
        withContext(Dispatchers.IO) {
            val sock = Net.newSocket()
            // Cancelling the call cancels this child, and its finally closes the socket, which
            // unblocks a connect or read in progress.
            val killer = launch { try { awaitCancellation() } finally { runCatching { sock.close() } } }
            try {
                // The timeout bounds the connect; soTimeout below bounds each read separately.
                sock.connect(InetSocketAddress(host, port), timeoutMs)
                sock.tcpNoDelay = true
                sock.soTimeout = timeoutMs
                sock.getOutputStream().write(
                    ("GET /api/info HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n" +
                        "User-Agent: NP2900W-Driver-Android/1.0\r\n\r\n").toByteArray(Charsets.US_ASCII))
                sock.getOutputStream().flush()
                val http = HttpResponseReader(sock.getInputStream())
                val head = http.readStatusAndHeaders()
                if (head.statusCode != 200) return@withContext null
                val info = BoardInfo.parse(http.readBody(head).toString(Charsets.UTF_8))
                if (!info.looksLikeNp2900w) return@withContext null
                // A board that reports an empty ip is known by the host that answered.
                if (info.ip.isEmpty()) info.copy(ip = host) else info
            } catch (e: IOException) {
                // Timeouts and a socket closed by cancellation land here as no board.
                null
            } catch (e: IllegalArgumentException) {
                null
            } finally {
                // awaitCancellation never returns, so without this withContext would wait on the
                // child forever.
                killer.cancel()
                runCatching { sock.close() }
            }
        }
}
