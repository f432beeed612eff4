package com.calvetor.np2900w.core

import java.io.IOException

/** The NPL session ended: lost, timed out, or closed by the printer with [code] (0 when none). */
class NplClosedException(msg: String, val code: Int = 0, cause: Throwable? = null) : IOException(msg, cause)
