package com.calvetor.np2900w.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The app's own update manifest, signed with the firmware manifest's key.
 * The product name is part of the signed bytes, so a firmware manifest
 * never parses as an app manifest.
 *
 * The APK itself is checked by its pinned signing-cert digest.
 */
class AppManifest private constructor(
    val version: String,
    val versionCode: Long,
    val file: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val localNotes: Map<String, String>,
) {
    /**
     * Built as RELEASES + "v" + version + "/" + file, e.g. version 1.2.3 and file app.apk give
     * RELEASES + "v1.2.3/app.apk". parse checks both parts before they reach this path.
     */
    val fileUrl: String
        get() = RELEASES + "v$version/$file"

    /**
     * Falls back to [notes] when the language has no entry or only whitespace. parse drops empty
     * notes, but whitespace-only ones stay in the map and are filtered here.
     */
    fun notesFor(lang: String): String =
        localNotes[lang]?.takeIf { it.isNotBlank() } ?: notes

    /** The downloaded bytes must be THIS file: same size and sha-256. */
    fun matches(size: Long, sha256: String): Boolean =
        size == this.size && sha256.lowercase() == this.sha256

    companion object {
        /** Release signing certificate, sha-256 (pinned). */
        const val CERT_SHA256 =
            "2c998470fca60f7b0b46cd35fb83650afdb2ad6725d80d4bc4caa2f4a6ea509a"

        const val MANIFEST_URL =
            "https://dl.vendor.example" + "/np2900w/android/latest/android_manifest.json"
        const val SIG_URL =
            "https://dl.vendor.example" + "/np2900w/android/latest/android_manifest.json.sig"

        const val RELEASES = "https://dl.vendor.example" + "/np2900w/android/"

        /**
         * 600 MiB, i.e. 600 * 1024 * 1024 = 629,145,600 bytes.
         */
        const val MAX_SIZE: Long = 600L * 1024 * 1024

        const val PRODUCT = "NP2900W-ANDROID"

        /** Fetch + verify the app manifest. Two rounds, then refuse. */
        fun fetchVerified(get: (String) -> ByteArray): AppManifest {
            // Each round fetches the body and the signature again, so a mismatched pair gets one
            // more try. Exceptions thrown by [get] are not caught and end the loop at once.
            repeat(2) {
                val body = get(MANIFEST_URL)
                val sig = get(SIG_URL)
                if (FwManifest.verifyDetached(body, sig)) return parse(body)
            }
            // Reached only after both rounds fail to verify.
            throw FwManifestException("manifest signature does not verify")
        }

        /** Verifies [sig] over [json] with [publicKey], then parses. */
        fun verifyAndParse(
            json: ByteArray,
            sig: ByteArray,
            publicKey: ByteArray = FwManifest.PUBLIC_KEY,
        ): AppManifest {
            // The signature is checked before parsing, so the parser only ever sees signed bytes.
            if (!FwManifest.verifyDetached(json, sig, publicKey)) {
                throw FwManifestException("manifest signature does not verify")
            }
            return parse(json)
        }

        private fun parse(json: ByteArray): AppManifest {
            val obj = try {
                // A leading UTF-8 BOM is stripped first. A valid JSON document that is not an
                // object also fails in jsonObject with IllegalArgumentException and lands in the
                // catch below.
                Json.parseToJsonElement(
                    json.toString(Charsets.UTF_8).removePrefix("\uFEFF")).jsonObject
            } catch (e: IllegalArgumentException) {
                throw FwManifestException("manifest is not JSON")
            }

            // A missing or non-string product reads as "" and is refused here.
            val product = obj.str("product")
            if (product != PRODUCT) {
                throw FwManifestException(
                    "manifest is for product '$product', not $PRODUCT")
            }
            val version = obj.str("version")
            // The leading digit is required on top of FwVersion.isValid, so fileUrl always has "v"
            // followed by a digit.
            if (!FwVersion.isValid(version) || !version.first().isDigit()) {
                throw FwManifestException("bad version '$version'")
            }
            // Missing, quoted or fractional values read as 0, so they are refused by the check
            // below.
            val versionCode = obj.long("versionCode")
            if (versionCode <= 0) throw FwManifestException("bad versionCode")

            // The file name becomes a URL path component.
            val file = obj.str("file")
            // Only ASCII letters, digits and "._-" are allowed, with no slash, so the name stays
            // one path segment. A leading dot is refused, which rules out ".apk" and "..apk". The
            // limit is 1 to 128 chars.
            if (file.isEmpty() || file.length > 128 || !file.endsWith(".apk")
                || file.startsWith(".")
                || file.any { (!it.isLetterOrDigit() || it.code >= 0x80)
                    && it !in "._-" }
            ) throw FwManifestException("bad file name '$file'")

            // Lowercased here, so [matches] compares lowercase against lowercase. The value must
            // be exactly 64 hex chars, which is 32 bytes.
            val sha = obj.str("sha256").lowercase()
            if (sha.length != 64 || sha.any { it !in '0'..'9' && it !in 'a'..'f' })
                throw FwManifestException("bad sha256")

            // A missing or zero size reads as 0 and is refused, as is anything over MAX_SIZE.
            val size = obj.long("size")
            if (size <= 0 || size > MAX_SIZE)
                throw FwManifestException("bad size $size")

            // The APK must be signed with the pinned certificate.
            if (obj.str("cert_sha256").lowercase() != CERT_SHA256)
                throw FwManifestException("the APK is not signed with the vendor's certificate")

            // Only these four languages are read, from keys notes_vi, notes_zh, notes_my and
            // notes_hi. Empty ones are left out of the map.
            val locales = listOf("vi", "zh", "my", "hi")
                .mapNotNull { l ->
                    obj.str("notes_$l").takeIf { it.isNotEmpty() }?.let { l to it }
                }.toMap()

            return AppManifest(
                version = version,
                versionCode = versionCode,
                file = file,
                sha256 = sha,
                size = size,
                notes = obj.str("notes"),
                localNotes = locales,
            )
        }

        /** A missing or non-string field reads as the empty string. */
        private fun JsonObject.str(key: String): String {
            val v = this[key]
            return if (v is JsonPrimitive && v.isString) v.content else ""
        }

        /** A missing, string or non-integer field reads as zero. */
        private fun JsonObject.long(key: String): Long {
            val v = this[key]
            // Numbers that do not fit a Long, and exponent forms such as 1e3, also read as 0.
            if (v !is JsonPrimitive || v.isString) return 0
            return v.longOrNull ?: 0
        }
    }
}
