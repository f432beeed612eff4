package com.calvetor.np2900w.core

import java.io.Closeable

/**
 * A live client↔server link. Implemented by the transports so callers only
 * ever talk to [client].
 */
interface NplLink : Closeable {
    /** Name of the path this link uses, shown on the handshake line. */
    val route: String

    /** Whether this route keeps a session parked in the queue; false by default. */
    val keepWhileQueued: Boolean
        get() = false

    /**
     * Send `cancel` for the parked session [id] outside the busy [client] and
     * wait for the ack. Returns whether the cancel was actually handed over;
     * callers should surface a false like any other failure.
     */
    suspend fun cancelOutOfBand(id: Long): Boolean

    /**
     * The only client callers use; while it is busy with a parked session, cancel goes through
     * cancelOutOfBand instead.
     */
    val client: NplClient

    companion object {
        /** Opens the TCP link to [board], a printer found on the local network. */
        suspend fun connect(board: BoardInfo, port: Int = NplSpec.TCP_PORT): NplLink =
            TcpNplLink.connect(board.ip, port)
    }
}
