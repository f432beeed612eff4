package com.calvetor.np2900w.core

/** Server handshake identity. */
data class NplHello(
    val proto: Int,
    val firmware: String,
    val serial: String,
    val model: String,
    val nonce: String,
)
