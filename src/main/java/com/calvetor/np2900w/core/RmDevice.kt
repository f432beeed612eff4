/*
 * Holds one device entry as plain immutable values, with no behaviour of its own.
 */
package com.calvetor.np2900w.core

class RmDevice(
    val fp: ByteArray,
    val name: String,
    val kind: Int,
    val until: Long,
    val added: Long,
    val last: Long,
)
