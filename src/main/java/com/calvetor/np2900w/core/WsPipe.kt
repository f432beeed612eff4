package com.calvetor.np2900w.core

/** A WebSocket carrying binary messages, as [RemoteStream] uses it. */
interface WsPipe {
    /** Queue one binary message; false when the socket does not take it. */
    fun send(b: ByteArray): Boolean

    /** Bytes still waiting to go out. */
    fun queued(): Long

    /** The next event, or null when none came within [timeoutMs]. */
    fun take(timeoutMs: Long): WsEvent?

    /** Cut the socket at once. */
    fun abort()
}
