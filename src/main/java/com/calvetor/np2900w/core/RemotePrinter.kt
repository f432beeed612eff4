package com.calvetor.np2900w.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A printer this phone joined to print from outside, as [RemoteBook] keeps it in
 * `remote.json`.
 *
 * [key] is the printer's static key in URL-safe base64. [until] and [printerNow] are the
 * printer's own clock in unix seconds, as its last welcome gave them ([until] 0: no end);
 * [joinedAt] and [seenAt] are this phone's milliseconds. [lastVerdict] names the last
 * [RemoteVerdict], empty before any.
 */
data class RemotePrinter(
    val id: String,
    val key: String,
    val name: String = "",
    val serial: String = "",
    val until: Long = 0,
    val printerNow: Long = 0,
    val joinedAt: Long = 0,
    val lastVerdict: String = "",
    val seenAt: Long = 0,
) {
    val keyBytes: ByteArray get() = RemoteWire.fromB64Url(key) ?: ByteArray(0)

    /** When the printer last answered, on this phone's clock. */
    val lastAnswer: Long get() = seenAt

    /** The printer no longer lets this phone in: it does not know it any more, or blocked it. */
    val lost: Boolean
        get() = lastVerdict == RemoteVerdict.Unknown.name || lastVerdict == RemoteVerdict.Blocked.name

    /**
     * Time left at [now] (ms), counted on the printer's clock as of its last answer; null when
     * there is no end or the printer's clock is not known.
     */
    fun leftMs(now: Long): Long? {
        if (until == 0L || printerNow == 0L) return null
        return (until - printerNow) * 1000 - maxOf(0L, now - seenAt)
    }

    /** The time granted is over at [now]. */
    fun expired(now: Long): Boolean = leftMs(now)?.let { it <= 0 } == true

    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("key", key)
        put("name", name)
        put("serial", serial)
        put("until", until)
        put("printerNow", printerNow)
        put("joinedAt", joinedAt)
        put("lastVerdict", lastVerdict)
        put("seenAt", seenAt)
    }

    companion object {
        /** Null unless the entry has a valid printer id and a 32-byte key. */
        fun fromJson(o: JsonObject): RemotePrinter? {
            val id = o.str("id")
            val key = o.str("key")
            if (!RemoteWire.isPrinterId(id) || RemoteWire.fromB64Url(key)?.size != 32) return null
            return RemotePrinter(
                id = id,
                key = key,
                name = o.str("name"),
                serial = o.str("serial"),
                until = o.num("until"),
                printerNow = o.num("printerNow"),
                joinedAt = o.num("joinedAt"),
                lastVerdict = o.str("lastVerdict"),
                seenAt = o.num("seenAt"),
            )
        }

        private fun JsonObject.str(k: String): String =
            (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

        private fun JsonObject.num(k: String): Long =
            (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 0L
    }
}
