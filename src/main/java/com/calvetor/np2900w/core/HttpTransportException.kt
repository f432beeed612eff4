/*
 * Being an IOException, transport failures reach ordinary I/O error handling.
 */
package com.calvetor.np2900w.core

import java.io.IOException

class HttpTransportException(msg: String, cause: Throwable? = null) : IOException(msg, cause)
