package com.calvetor.np2900w.core

// A remote client identity: one 32-byte seed, everything else derived.
class RemoteIdentity(seed: ByteArray) {
    val privateKey: ByteArray
    val publicKey: ByteArray
    val fingerprint: ByteArray          // first 8 bytes of sha256(public)

    init {
        // Any other length throws IllegalArgumentException.
        require(seed.size == 32) { "a seed is 32 bytes" }
        privateKey = Noise.hmac(seed, LABEL)
        publicKey = Noise.publicKey(privateKey)
        fingerprint = fingerprintOf(publicKey)
    }

    companion object {
        private val LABEL: ByteArray = "NP2900W-DEVICE-X25519".toByteArray(Charsets.US_ASCII)

        /**
         * The fingerprint is the first 8 bytes of the SHA-256 hash.
         */
        fun fingerprintOf(key: ByteArray): ByteArray = Noise.sha256(key).copyOf(8)
    }
}
