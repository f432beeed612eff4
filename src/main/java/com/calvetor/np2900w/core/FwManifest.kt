package com.calvetor.np2900w.core

import java.io.FileNotFoundException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * A signed firmware release of one [FwChannel]: `manifest.json` with its detached Ed25519
 * signature in `manifest.json.sig` (the raw 64 bytes). The product name is part of the signed
 * bytes, so a manifest of one channel never parses as another's.
 */
class FwManifest private constructor(
    val channel: FwChannel,
    val version: String,
    val file: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val localNotes: Map<String, String>,
) {
    /** Built as the channel's releases + "v" + version + "/" + file. */
    val fileUrl: String
        get() = channel.releases + "v$version/$file"

    /** Falls back to [notes] when the language has no entry or only whitespace. */
    fun notesFor(lang: String): String =
        localNotes[lang]?.takeIf { it.isNotBlank() } ?: notes

    /** The downloaded bytes must be THIS file: same size and sha-256. */
    fun matches(bytes: ByteArray): Boolean =
        bytes.size.toLong() == size && sha256Hex(bytes) == sha256

    companion object {
        /**
         * The release key, Ed25519, raw 32 bytes. This is the stand-in release server's key
         * (stubs/host/release-key.txt holds its private half).
         */
        val PUBLIC_KEY: ByteArray =
            "3fd95ad39773c3021f6d760c16091a792099e7bb67340efbf343efabc03b286d"
                .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** An image larger than the module's whole 8 MB flash is no image. */
        const val MAX_SIZE: Long = 8L * 1024 * 1024

        /** Whether [sig] is [key]'s Ed25519 signature over exactly [data]. */
        fun verifyDetached(data: ByteArray, sig: ByteArray, key: ByteArray = PUBLIC_KEY): Boolean {
            if (sig.size != 64 || key.size != 32) return false
            return try {
                val v = Ed25519Signer()
                v.init(false, Ed25519PublicKeyParameters(key, 0))
                v.update(data, 0, data.size)
                v.verifySignature(sig)
            } catch (e: IllegalArgumentException) {
                // A key that is no curve point.
                false
            }
        }

        /**
         * Fetch + verify the newest manifest of [ch]; null when the channel has published none
         * ([get] throws [FileNotFoundException]). Two rounds, then refuse.
         */
        fun fetchVerifiedOrNone(ch: FwChannel, get: (String) -> ByteArray): FwManifest? {
            repeat(2) {
                val body = try { get(ch.manifestUrl) } catch (e: FileNotFoundException) { return null }
                val sig = get(ch.sigUrl)
                if (verifyDetached(body, sig)) return parse(body, ch)
            }
            throw FwManifestException("manifest signature does not verify")
        }

        private fun parse(json: ByteArray, ch: FwChannel): FwManifest {
            val obj = try {
                Json.parseToJsonElement(
                    json.toString(Charsets.UTF_8).removePrefix("\uFEFF")).jsonObject
            } catch (e: IllegalArgumentException) {
                throw FwManifestException("manifest is not JSON")
            }
            val product = obj.str("product")
            if (product != ch.product) {
                throw FwManifestException("manifest is for product '$product', not ${ch.product}")
            }
            val version = obj.str("version")
            if (!FwVersion.isValid(version) || !version.first().isDigit()) {
                throw FwManifestException("bad version '$version'")
            }
            // The file name becomes a URL path component and a cache file name: one segment of
            // ASCII letters, digits and "._-", no leading dot, 1 to 128 chars.
            val file = obj.str("file")
            if (file.isEmpty() || file.length > 128 || file.startsWith(".")
                || file.any { (!it.isLetterOrDigit() || it.code >= 0x80) && it !in "._-" }
            ) throw FwManifestException("bad file name '$file'")
            val sha = obj.str("sha256").lowercase()
            if (sha.length != 64 || sha.any { it !in '0'..'9' && it !in 'a'..'f' })
                throw FwManifestException("bad sha256")
            val size = obj.long("size")
            if (size <= 0 || size > MAX_SIZE)
                throw FwManifestException("bad size $size")
            val locales = listOf("vi", "zh", "my", "hi")
                .mapNotNull { l ->
                    obj.str("notes_$l").takeIf { it.isNotEmpty() }?.let { l to it }
                }.toMap()
            return FwManifest(ch, version, file, sha, size, obj.str("notes"), locales)
        }

        /** A missing or non-string field reads as the empty string. */
        private fun JsonObject.str(key: String): String {
            val v = this[key]
            return if (v is JsonPrimitive && v.isString) v.content else ""
        }

        /** A missing, string or non-integer field reads as zero. */
        private fun JsonObject.long(key: String): Long {
            val v = this[key]
            if (v !is JsonPrimitive || v.isString) return 0
            return v.longOrNull ?: 0
        }
    }
}
