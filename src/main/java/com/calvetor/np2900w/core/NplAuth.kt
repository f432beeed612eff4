package com.calvetor.np2900w.core

/**
 * The proof a session shows the printer: `SHA256(prefix ‖ nonce ‖ serial)`, over the nonce of this
 * session's HELLO reply and the printer's serial. The prefix keeps a print proof
 * ("NP2900W-PRINT/2|") apart from a firmware one ("NP2900W-FW/2|"); the printer computes the same
 * and compares.
 */
object NplAuth {
    fun proof(prefix: String, nonce: String, serial: String): ByteArray =
        Noise.sha256(
            prefix.toByteArray(Charsets.US_ASCII),
            nonce.toByteArray(Charsets.US_ASCII),
            serial.toByteArray(Charsets.US_ASCII),
        )
}
