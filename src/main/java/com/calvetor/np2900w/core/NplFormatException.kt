package com.calvetor.np2900w.core

import java.io.IOException

/** The peer sent something that is not NPL. Distinct from the connection dropping. */
class NplFormatException(msg: String) : IOException(msg)
