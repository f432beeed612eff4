package com.calvetor.np2900w.core

import java.io.IOException

/** The door answered the WebSocket upgrade with HTTP [status] instead of opening. */
class WsRefusedException(val status: Int, message: String) : IOException(message)
