package com.calvetor.np2900w.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The mapping: **printer serial → everything known about that printer** (its
 * last-seen IP, mDNS host and name).
 *
 * Thread-safe: every access takes one object lock over a plain HashMap. Lookups
 * are immutable — [getAll] hands out a private copy, and [save] always receives
 * a fresh snapshot — so readers never see a half-written update and nobody can
 * mutate the map behind the lock.
 */
class PrinterBook(
    initial: Map<String, KnownPrinter>,
    private val save: (Map<String, KnownPrinter>) -> Unit,
) {
    // The one lock — every read and write of the map takes it, and it is never
    // held across [save].
    private val lock = Any()
    // Serials are the logical key, normalized to upper case on insert so lookups
    // never care how the caller typed them. Only written under [lock].
    private val map = HashMap<String, KnownPrinter>().apply {
        // Keys are upper-cased here too; if two initial serials differ only in case, the one
        // iterated last wins.
        for ((serial, known) in initial) this[serial.uppercase()] = known
    }

    fun known(serial: String): KnownPrinter? =
        synchronized(lock) { map[serial.uppercase()] }

    /**
     * Record what a scan saw of one printer (current IP/host/name) and persist a
     * snapshot of the whole map. Serials that aren't 12 characters long are
     * ignored. Empty [ip]/[host] and a null [name] keep what was learned before.
     *
     * [save] runs outside the lock. Returns whether the entry changed (and was
     * saved).
     */
    fun remember(serial: String, ip: String, host: String, name: String?): Boolean {
        // The length check runs on the upper-cased key, the same form the map stores.
        val key = serial.uppercase()
        if (key.length != 12) return false
        val snapshot = synchronized(lock) {
            val old = map[key]
            // A serial not seen before starts from a default KnownPrinter, so its first sighting
            // is always stored and saved, even with empty ip/host and a null name.
            var entry = old ?: KnownPrinter()
            if (ip.isNotEmpty()) entry = entry.copy(ip = ip)
            if (host.isNotEmpty()) entry = entry.copy(host = host)
            if (name != null) entry = entry.copy(name = name)
            // This return leaves remember itself, and the lock is released on the way out.
            if (entry == old) return false              // nothing new — don't save
            map[key] = entry
            // The copy is made under the lock, so [save] gets a consistent map while other calls
            // keep editing the live one.
            HashMap(map)
        }
        // Outside the lock, a slow save never blocks lookups or other scans.
        save(snapshot)
        return true
    }

    /** A snapshot copy the caller may keep and mutate freely. */
    fun getAll(): Map<String, KnownPrinter> = synchronized(lock) { HashMap(map) }

    companion object {
        /**
         * Parse the serial → {ip, host, name} map.
         *
         * Lenient, never throws: malformed input decodes to an empty map, entries
         * that aren't objects are skipped, and missing or non-string fields
         * decode as empty.
         */
        fun decode(json: String): Map<String, KnownPrinter> = try {
            // A root that isn't a JSON object throws here and lands in the catch, giving an empty
            // map.
            val root = Json.parseToJsonElement(json).jsonObject
            buildMap {
                for ((serial, value) in root) {
                    val obj = value as? JsonObject ?: continue
                    // Serials are kept as written; the PrinterBook constructor upper-cases them.
                    put(serial, KnownPrinter(
                        ip = decodeString(obj, "ip"),
                        host = decodeString(obj, "host"),
                        name = decodeString(obj, "name"),
                    ))
                }
            }
        } catch (_: Exception) { emptyMap() }

        /**
         * JSON null, numbers and booleans are primitives with isString false, so they decode as
         * "".
         */
        private fun decodeString(obj: JsonObject, key: String): String =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

        /** Serialize the map to the JSON object shape read by [decode]. */
        fun encode(map: Map<String, KnownPrinter>): String =
            buildJsonObject {
                // Every field is written as a JSON string, the only form decodeString accepts.
                for ((serial, k) in map) {
                    put(serial, buildJsonObject {
                        put("ip", k.ip)
                        put("host", k.host)
                        put("name", k.name)
                    })
                }
            }.toString()
    }
}
