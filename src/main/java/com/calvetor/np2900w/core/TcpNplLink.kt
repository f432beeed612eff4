package com.calvetor.np2900w.core

/**
 * The real-device [NplLink]: a TCP socket to the printer's NPL port.
 */
class TcpNplLink private constructor(
    private val host: String,
    private val port: Int,
    override val client: NplClient,
) : NplLink {
    override val route: String = "wifi"

    companion object {
        /**
         * Opens the TCP connection (5 s timeout) and wraps it in an [NplClient].
         */
        suspend fun connect(host: String, port: Int = NplSpec.TCP_PORT): TcpNplLink {
            val client = NplClient(NplConnection.tcp(host, port, 5000))
            return TcpNplLink(host, port, client)
        }
    }

    /**
     * Out-of-band cancel: a second connection runs hello + auth, then sends
     * Cancel(id). The second connection is always closed afterwards.
     */
    override suspend fun cancelOutOfBand(id: Long): Boolean {
        // use closes the second connection even when hello, auth or cancel throws.
        return NplClient(NplConnection.tcp(host, port, 5000)).use { second ->
            second.hello("NP2900W-Android-cancel")
            second.auth()
            second.cancel(id)
        }
    }

    /**
     * Closes only the main client; the cancel connection is never kept open.
     */
    override fun close() = client.close()
}
