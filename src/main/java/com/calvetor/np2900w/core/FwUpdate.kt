package com.calvetor.np2900w.core

import java.security.MessageDigest

/** SHA-256 of [b] as lowercase hex, used to check a firmware file's integrity against an
 *  expected digest. This is an integrity check, not an authenticity guarantee. */
fun sha256Hex(b: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(b)
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
