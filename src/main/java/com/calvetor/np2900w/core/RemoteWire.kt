package com.calvetor.np2900w.core

import java.io.ByteArrayOutputStream
import java.util.Base64

/** The remote wire format: handshake frames, invite links and admission tickets. */
object RemoteWire {
    /** The prologue prefix mixed into the Noise handshake hash; the rest is the printer id. */
    const val PROLOGUE_PREFIX = "MTC-NP2900W-REMOTE/1|"
    const val CODE_LENGTH = 16
    const val NAME_BYTES = 32

    /**
     * The prologue goes into the handshake hash, so both sides must build exactly these bytes for
     * the same printer id.
     */
    fun prologue(printerId: String): ByteArray = (PROLOGUE_PREFIX + printerId).toByteArray(Charsets.US_ASCII)

    /**
     * The first client frame: `ver(u8=1) ‖ kind(u8) ‖ name_len(u8) ‖ name[≤32] ‖ has_code(u8) ‖ [code(16)]`.
     * The name is trimmed, clamped to 32 BYTES, and never cuts a character in half.
     */
    fun hello(kind: RemoteKind, name: String?, code: ByteArray?): ByteArray {
        // At most 32 bytes, so the length fits the single name_len byte written below.
        val nameBytes = cutUtf8((name ?: "").trim(), NAME_BYTES)
        // No code is allowed, but a code that is present must be exactly 16 bytes.
        require(code == null || code.size == CODE_LENGTH) { "an invite code is 16 bytes" }
        val out = ByteArrayOutputStream()
        out.write(1); out.write(kind.code); out.write(nameBytes.size); out.write(nameBytes)
        // The has_code flag tells the reader whether 16 more bytes follow.
        out.write(if (code == null) 0 else 1); if (code != null) out.write(code)
        return out.toByteArray()
    }

    /** The device display name as it goes out: trimmed, clamped to 32 BYTES, never a split character. */
    fun deviceName(name: String): String = cutUtf8(name.trim(), NAME_BYTES).toString(Charsets.UTF_8)

    /** Clamps to [max] BYTES without splitting a UTF-8 character. */
    internal fun cutUtf8(s: String, max: Int): ByteArray {
        val whole = s.toByteArray(Charsets.UTF_8)
        if (whole.size <= max) return whole
        var cut = max
        // whole[cut] is the first dropped byte, and it exists because whole is longer than max. If
        // it is a continuation byte, cutting there would split a character, so back up. Example:
        // 31 ASCII bytes plus "é" (2 bytes) gives 33 bytes; with max 32, whole[32] is a
        // continuation byte, so the result keeps 31 bytes.
        while (cut > 0 && whole[cut].toInt() and 0xC0 == 0x80) cut-- // peel off continuation bytes
        return whole.copyOf(cut)
    }

    /**
     * The first server frame: `verdict(u8) ‖ until(u32 LE) ‖ now(u32 LE) ‖
     *  name_len(u8) ‖ name ‖ serial_len(u8) ‖ serial`. Returns null unless the lengths add up exactly.
     */
    fun parseWelcome(p: ByteArray): Welcome? {
        // 11 is the smallest frame: verdict 1, until 4, now 4, name_len 1, serial_len 1, with both
        // strings empty.
        if (p.size < 11) return null
        // Little-endian u32 built into a Long, so values of 2^31 and above stay positive.
        fun u32(at: Int) = (0 until 4).fold(0L) { acc, i -> acc or ((p[at + i].toLong() and 0xFF) shl (8 * i)) }
        val until = u32(1)
        val now = u32(5)
        val nameLen = p[9].toInt() and 0xFF
        // This also makes sure the serial_len byte at 10 + nameLen exists.
        if (11 + nameLen > p.size) return null
        val name = String(p, 10, nameLen, Charsets.UTF_8)
        val off = 10 + nameLen
        val serialLen = p[off].toInt() and 0xFF
        // The frame must end exactly at the serial; trailing bytes are rejected.
        if (off + 1 + serialLen != p.size) return null
        val serial = String(p, off + 1, serialLen, Charsets.US_ASCII)
        return Welcome(RemoteVerdict.of(p[0].toInt() and 0xFF), until, now, name, serial)
    }

    data class Welcome(
        val verdict: RemoteVerdict,
        val until: Long,
        val now: Long,
        val printerName: String,
        val serial: String,
    ) { val open get() = verdict == RemoteVerdict.Ok || verdict == RemoteVerdict.Joined }

    // --- parsing the invite fragment and the QR code ------------------------------------

    /** A printer id: exactly sixteen characters from `a`–`z` and `2`–`7`. */
    fun isPrinterId(s: String): Boolean =
        s.length == 16 && s.all { it in 'a'..'z' || it in '2'..'7' }

    /** What scanned text is: a valid invite, one of our links that doesn't parse, or something else. */
    enum class Scan { Invite, BrokenInvite, NotOurs }

    fun classify(text: String?): Scan = when {
        // A valid invite wins before the prefix check, so only links of ours that fail to parse
        // count as broken.
        parseInvite(text) != null -> Scan.Invite
        (text ?: "").trim().lowercase().let {
            it.startsWith("https://vendor.example/r") || it.startsWith("http://vendor.example/r") ||
                it.startsWith("https://www.vendor.example/r") || it.startsWith("vendorapp://")
        } -> Scan.BrokenInvite
        else -> Scan.NotOurs
    }

    /**
     * Reads the invite fragment: `printer_id.printer_key.code` in URL-safe base64 without padding.
     * Accepts a full link or the bare fragment, ignores whitespace, and returns null for anything
     * it can't verify.
     */
    fun parseInvite(text: String?): Invite? {
        if (text.isNullOrBlank()) return null
        val cleaned = text.filterNot { it.isWhitespace() }
        // With no '#', the whole cleaned text is taken as the bare fragment.
        val fragment = cleaned.substringAfter('#', cleaned)
        val parts = fragment.split('.')
        if (parts.size != 3) return null
        // Only the id is case-folded; key and code are base64 and case-sensitive.
        val printerId = parts[0].lowercase()
        if (!isPrinterId(printerId)) return null
        val key = fromB64Url(parts[1]) ?: return null
        val code = fromB64Url(parts[2]) ?: return null
        // The printer key must be 32 bytes and the code 16.
        if (key.size != 32 || code.size != CODE_LENGTH) return null
        return Invite(printerId, key, code)
    }

    class Invite(val printerId: String, val printerKey: ByteArray, val code: ByteArray) {
        /** The fragment: `printer_id.printer_key.code`. */
        val fragment get() = "$printerId.${b64Url(printerKey)}.${b64Url(code)}"
        /**
         * Both links carry the same fragment after '#', which parseInvite reads back.
         */
        val webLink get() = "https://vendor.example/r#$fragment"
        val appLink get() = "vendorapp://invite#$fragment"
    }

    fun b64Url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    fun fromB64Url(s: String): ByteArray? {
        // Only the URL-safe alphabet passes, so '=' padding, '+' and '/' are rejected, and so is
        // an empty part.
        if (s.isEmpty() || !s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) return null
        return try { Base64.getUrlDecoder().decode(s) } catch (_: IllegalArgumentException) { null }
    }

    // --- the admission ticket -----------------------------------------------------------

    /** `ticket_device = SHA256("MTC-OPEN/1|dev|" ‖ printer_id ‖ device_public)[0..16]` */
    fun ticketDevice(printerId: String, devicePublicKey: ByteArray): ByteArray =
        ticket("MTC-OPEN/1|dev|", printerId, devicePublicKey)

    /** `ticket_invite = SHA256("MTC-OPEN/1|inv|" ‖ printer_id ‖ code)[0..16]` */
    fun ticketInvite(printerId: String, code: ByteArray): ByteArray =
        ticket("MTC-OPEN/1|inv|", printerId, code)

    /**
     * Tickets are the first 16 bytes of SHA-256. The distinct domain prefixes keep device and
     * invite tickets apart.
     */
    private fun ticket(domain: String, printerId: String, k: ByteArray): ByteArray =
        Noise.sha256(
            domain.toByteArray(Charsets.US_ASCII),
            printerId.toByteArray(Charsets.US_ASCII),
            k,
        ).copyOf(16)

    // --- relay close codes ----------------------------------------------------------------

    /** The codes a relay uses when it closes a socket. */
    const val CLOSE_BAD = 4400
    const val CLOSE_DENIED = 4403
    const val CLOSE_OFFLINE = 4404
    const val CLOSE_GONE = 4410
    const val CLOSE_TOO_BIG = 4413
    const val CLOSE_LIMIT = 4429
}
