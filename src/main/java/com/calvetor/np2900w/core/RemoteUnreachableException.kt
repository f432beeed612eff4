package com.calvetor.np2900w.core

import java.io.IOException

/**
 * The printer could not be reached through the relay.
 */
class RemoteUnreachableException(msg: String, cause: Throwable? = null) : IOException(msg, cause)
