package com.calvetor.np2900w.core

import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * The production [WsPipe] over an OkHttp WebSocket: binary frames are queued as
 * events, and the first close or failure becomes a sticky terminal event.
 */
class OkWsPipe private constructor() : WebSocketListener(), WsPipe {
    private val events = LinkedBlockingQueue<WsEvent>()
    private val opened = CompletableDeferred<Unit>()
    /**
     * Set by connect only after newWebSocket returns, so send and queued see null until then.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed: WsEvent.Closed? = null

    override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        events.put(WsEvent.Message(bytes.toByteArray()))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text frames are ignored.
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // end keeps the first terminal event, so this code wins over a later onClosed or failure.
        end(WsEvent.Closed(code))
        // Tear the socket down right away instead of waiting for the close handshake.
        webSocket.cancel()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        end(WsEvent.Closed(code))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // The status is read before the response is closed.
        val code = response?.code
        response?.close()
        // Only a still-pending open fails. A non-101 HTTP status becomes WsRefusedException;
        // anything else passes the raw error through.
        if (!opened.isCompleted) {
            opened.completeExceptionally(
                if (code != null && code != 101)
                    WsRefusedException(code, "the door answered HTTP $code")
                else t,
            )
        }
        end(WsEvent.Closed(null, t))
    }

    private fun end(e: WsEvent.Closed) {
        // The first close, failure or abort wins; later ones are dropped and never queued twice.
        if (closed != null) return
        closed = e
        events.put(e)      // unbounded queue: never blocks the OkHttp read loop
    }

    /**
     * False before the socket exists, and whenever OkHttp refuses the frame because it is closing
     * or its outgoing buffer is full.
     */
    override fun send(b: ByteArray): Boolean = ws?.send(b.toByteString()) ?: false

    /** Bytes still waiting in OkHttp's outgoing queue; 0 before the socket exists. */
    override fun queued(): Long = ws?.queueSize() ?: 0L

    override fun take(timeoutMs: Long): WsEvent? {
        // A negative timeout becomes a non-blocking poll. Null means nothing arrived in time.
        val e = events.poll(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        // The terminal event is sticky: everyone after the reader takes it too.
        if (e is WsEvent.Closed) events.put(e)
        return e
    }

    /** Cut the socket and record a local close. */
    override fun abort() {
        ws?.cancel()
        end(WsEvent.Closed(null, IOException("closed here")))
    }

    companion object {
        /** Open [url] and return once the socket is open; on failure the pipe is aborted. */
        suspend fun connect(url: String): WsPipe {
            val pipe = OkWsPipe()
            val request = Request.Builder()
                .url(url.replaceFirst("wss://", "https://"))
                .header("User-Agent", RemoteNet.userAgent)
                .build()
            // Assigned before awaiting so that abort on a failed open can cancel this socket.
            pipe.ws = RemoteNet.ws.newWebSocket(request, pipe)
            try {
                pipe.opened.await()
            } catch (e: Throwable) {
                // Cancels the half-open socket and queues a local close before rethrowing.
                pipe.abort()
                throw e
            }
            return pipe
        }
    }
}
