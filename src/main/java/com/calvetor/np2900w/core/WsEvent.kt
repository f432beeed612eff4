package com.calvetor.np2900w.core

/** What a [WsPipe] hands its reader: a binary message, or the end of the channel. */
sealed class WsEvent {
    class Message(val bytes: ByteArray) : WsEvent()

    /** The channel ended: [code] is the close code when the other end sent one; [error] why it failed. */
    class Closed(val code: Int?, val error: Throwable? = null) : WsEvent()
}
