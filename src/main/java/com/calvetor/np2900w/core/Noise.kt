/*
 * Runs the Noise IK handshake over X25519, ChaCha20-Poly1305 and SHA-256, then hands out a pair of
 * transport ciphers. A Handshake keeps a running transcript hash h and a chaining key ck: mixHash
 * folds data into h, and mixKey derives a new ck and a fresh Cipher from each DH result. The
 * initiator must call write1 and then read2, and the responder must call read1 and then write2;
 * the check calls reject any other order. Both sides end in split, which turns ck into a Transport
 * and zeroes the key material the handshake holds.
 */
package com.calvetor.np2900w.core

import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

/** Noise_IK_25519_ChaChaPoly_SHA256: primitives, cipher state and handshake. */
object Noise {

    const val KEY_LENGTH = 32
    const val TAG_LENGTH = 16
    /** Largest Noise message, tag included. */
    const val MAX_MESSAGE = 65535
    /**
     * 65535 - 16 = 65519 plaintext bytes fit in one sealed message.
     */
    const val MAX_PLAIN = MAX_MESSAGE - TAG_LENGTH

    /**
     * The name is exactly 32 ASCII bytes, the SHA-256 length, so Noise uses it directly as the
     * initial h without hashing it.
     */
    private val PROTOCOL_NAME = "Noise_IK_25519_ChaChaPoly_SHA256".toByteArray(Charsets.US_ASCII)

    fun publicKey(priv: ByteArray): ByteArray =
        ByteArray(KEY_LENGTH).also { X25519.scalarMultBase(priv, 0, it, 0) }

    @Throws(GeneralSecurityException::class)
    internal fun dh(priv: ByteArray, pub: ByteArray): ByteArray =
        ByteArray(KEY_LENGTH).also {
            // The library returns false when the shared result is all zero, which happens for a
            // low-order peer key.
            if (X25519.calculateAgreement(priv, 0, pub, 0, it, 0)) return@also
            throw GeneralSecurityException("Noise: a low-order key")
        }

    internal fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        parts.forEach(md::update)
        return md.digest()
    }

    internal fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach(mac::update)
        return mac.doFinal()
    }

    /** HKDF-ish: two chained keys. */
    internal fun hkdf2(ck: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
        // HKDF with HMAC-SHA256: t0 is the extracted temporary key, t1 = HMAC(t0, 0x01) and t2 =
        // HMAC(t0, t1 || 0x02); t0 is wiped once both are made.
        val t0 = hmac(ck, ikm)
        val t1 = hmac(t0, byteArrayOf(1))
        val t2 = hmac(t0, t1, byteArrayOf(2))
        t0.fill(0)
        return t1 to t2
    }

    /** ChaCha20-Poly1305 cipher state with a 64-bit counter nonce. */
    class Cipher(private val k: ByteArray) {
        /**
         * Counts messages. It advances only after a successful seal or open, so both peers must
         * handle messages in the same order.
         */
        private var n = 0L
        private fun nonce(): ByteArray = ByteArray(12).also {
            // The nonce is four zero bytes followed by n in little-endian order; for example, n =
            // 1 sets byte 4 to 0x01 and leaves every other byte zero.
            for (i in 0 until 8) it[4 + i] = ((n ushr (8 * i)) and 0xffL).toByte()
        }

        fun seal(ad: ByteArray, plain: ByteArray, off: Int = 0, len: Int = plain.size): ByteArray {
            // Read as unsigned, -1 is 2^64 - 1, the value Noise reserves, so sealing stops before
            // it.
            if (n == -1L) throw GeneralSecurityException("Noise: nonce exhausted")
            val e = ChaCha20Poly1305()
            e.init(true, AEADParameters(KeyParameter(k), 128, nonce(), ad))
            val out = ByteArray(len + TAG_LENGTH)
            val c = e.processBytes(plain, off, len, out, 0)
            e.doFinal(out, c)
            n++
            return out
        }

        /** Null on a short input or a broken tag. */
        fun open(ad: ByteArray, cipher: ByteArray): ByteArray? {
            // Fewer than 16 bytes cannot even hold the tag.
            if (cipher.size < TAG_LENGTH) return null
            val d = ChaCha20Poly1305()
            d.init(false, AEADParameters(KeyParameter(k), 128, nonce(), ad))
            val out = ByteArray(cipher.size - TAG_LENGTH)
            return try {
                val c = d.processBytes(cipher, 0, cipher.size, out, 0)
                d.doFinal(out, c)
                // A rejected message leaves n unchanged, so the next genuine message still opens.
                n++
                out
            } catch (e: InvalidCipherTextException) {
                null
            }
        }

        fun seal(plain: ByteArray): ByteArray = seal(ByteArray(0), plain)
        fun seal(plain: ByteArray, off: Int, len: Int): ByteArray = seal(ByteArray(0), plain, off, len)
        fun open(cipher: ByteArray): ByteArray? = open(ByteArray(0), cipher)
    }

    /** Transport after the handshake. [tx] is our send direction, [rx] receive. */
    class Transport(val tx: Cipher, val rx: Cipher, val hash: ByteArray)

    /**
     * IK handshake for either role.
     *
     * @param initiator true on the side that writes message 1.
     * @param rs the responder's static public key; required on the initiator.
     */
    class Handshake(
        private val initiator: Boolean,
        prologue: ByteArray,
        sPriv: ByteArray,
        rs: ByteArray?,
    ) {
        /**
         * The copy keeps split's zeroing off the caller's array.
         */
        private val staticPriv = sPriv.copyOf()
        private val staticPub = publicKey(staticPriv)
        var remoteStatic: ByteArray? = null
            private set
        private var h = PROTOCOL_NAME.copyOf()
        private var ck = h.copyOf()
        private var cs: Cipher? = null
        private var ePriv: ByteArray? = null
        private var ePub: ByteArray? = null
        private var rePub: ByteArray? = null

        /**
         * Both sides mix the responder's static key after the prologue: the initiator uses rs and
         * the responder its own key, so their h values agree.
         */
        init {
            mixHash(prologue)
            if (initiator) {
                require(rs != null) { "IK: the initiator knows the responder's key" }
                remoteStatic = rs.copyOf()
                mixHash(rs)
            } else {
                mixHash(staticPub)
            }
        }

        val localStatic: ByteArray get() = staticPub

        private fun mixHash(d: ByteArray) {
            h = sha256(h, d)
        }

        private fun mixKey(ikm: ByteArray) {
            val (c, t) = hkdf2(ck, ikm)
            // ikm is always a fresh DH output here, so wiping it is safe.
            ikm.fill(0)
            ck = c
            // Each new Cipher restarts its nonce at 0.
            cs = Cipher(t)
        }

        private fun encryptAndHash(p: ByteArray): ByteArray {
            // With no key yet, the data passes through as a plain copy.
            val ct = cs?.seal(h, p) ?: p.copyOf()
            mixHash(ct)
            return ct
        }

        private fun decryptAndHash(c: ByteArray): ByteArray? {
            val cs = this.cs
            // h serves as associated data, which binds each ciphertext to the transcript so far.
            val pt = if (cs == null) c.copyOf() else cs.open(h, c)
            if (pt == null) return null
            // The ciphertext is hashed, not the plaintext, so this matches encryptAndHash on the
            // writing side.
            mixHash(c)
            return pt
        }

        /** Message 1, initiator send: e, es, s, ss + payload. */
        @Throws(GeneralSecurityException::class)
        fun write1(ePriv: ByteArray, payload: ByteArray): ByteArray {
            check(initiator) { "Noise: the responder does not write message 1" }
            this.ePriv = ePriv.copyOf()
            val e = publicKey(this.ePriv!!)
            ePub = e
            mixHash(e)
            mixKey(dh(this.ePriv!!, remoteStatic!!))
            val s = encryptAndHash(staticPub)
            mixKey(dh(staticPriv, remoteStatic!!))
            // Layout: 32-byte e, then 48-byte sealed static (32 + 16 tag), then the sealed
            // payload, so an empty payload gives 96 bytes.
            return e + s + encryptAndHash(payload)
        }

        /** Message 1, responder read: decrypted initiator static + payload. Null = broken auth tag. */
        @Throws(GeneralSecurityException::class)
        fun read1(m: ByteArray): ByteArray? {
            check(!initiator) { "Noise: the initiator does not read message 1" }
            // 96 = 32 (e) + 48 (sealed s) + 16 (payload tag), the smallest valid message 1.
            if (m.size < KEY_LENGTH * 3) return null
            val e = m.copyOfRange(0, KEY_LENGTH)
            rePub = e
            mixHash(e)
            mixKey(dh(staticPriv, e))
            // 48 bytes are the 32-byte static key plus its 16-byte tag.
            remoteStatic = decryptAndHash(m.copyOfRange(KEY_LENGTH, KEY_LENGTH + 48)) ?: return null
            mixKey(dh(staticPriv, remoteStatic!!))
            return decryptAndHash(m.copyOfRange(KEY_LENGTH + 48, m.size))
        }

        /** Message 2, responder send: e, ee, se + payload. */
        @Throws(GeneralSecurityException::class)
        fun write2(ePriv: ByteArray, payload: ByteArray): Pair<ByteArray, Transport> {
            check(!initiator && remoteStatic != null && rePub != null) { "Noise: message 2 before message 1" }
            this.ePriv = ePriv.copyOf()
            val e = publicKey(this.ePriv!!)
            ePub = e
            mixHash(e)
            // These are ee and then se. read2 computes the same two secrets from the other side,
            // as dh(ePriv, e) and dh(staticPriv, e), and the order must match.
            mixKey(dh(this.ePriv!!, rePub!!))
            mixKey(dh(this.ePriv!!, remoteStatic!!))
            return (e + encryptAndHash(payload)) to split()
        }

        /** Message 2, initiator read: payload and the transport. Null on a short message or a broken tag. */
        @Throws(GeneralSecurityException::class)
        fun read2(m: ByteArray): Pair<ByteArray, Transport>? {
            check(initiator && ePriv != null) { "Noise: message 2 before message 1" }
            // 48 = 32 (e) + 16 (tag of an empty payload).
            if (m.size < KEY_LENGTH + TAG_LENGTH) return null
            val e = m.copyOfRange(0, KEY_LENGTH)
            rePub = e
            mixHash(e)
            mixKey(dh(ePriv!!, e))
            mixKey(dh(staticPriv, e))
            val p = decryptAndHash(m.copyOfRange(KEY_LENGTH, m.size)) ?: return null
            return p to split()
        }

        private fun split(): Transport {
            val (a, b) = hkdf2(ck, ByteArray(0))
            // a keys initiator-to-responder traffic and b the reverse, so the responder swaps them
            // and each side's tx matches the other's rx.
            val t = if (initiator) Transport(Cipher(a), Cipher(b), h) else Transport(Cipher(b), Cipher(a), h)
            ck.fill(0)
            ePriv?.fill(0)
            // After this, staticPriv is all zero, while localStatic still returns the public key.
            staticPriv.fill(0)
            return t
        }
    }
}
