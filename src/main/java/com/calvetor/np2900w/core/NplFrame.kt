package com.calvetor.np2900w.core

/** One NPL frame: a type byte and a payload. */
class NplFrame(val type: Int, val payload: ByteArray) {
    /**
     * Each call builds a new reader, so parsing the payload twice needs two calls.
     */
    fun reader() = NplReader(payload)
}
