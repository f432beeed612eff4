/*
 * Turns the board's status JSON into an immutable BoardInfo snapshot and derives capability and
 * state flags from it. parse reads a single JSON object. Each field goes through small typed
 * readers that fall back to 0 or an empty string when a key is missing or has the wrong JSON type,
 * so a partial status still yields a value. The queue array and the two-element calibration array
 * are decoded first and then passed to the constructor with the scalar fields. The derived
 * properties read only stored fields, and thresholds on proto gate protocol features.
 */
package com.calvetor.np2900w.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Board and live printer state, parsed from the board's status JSON. */
data class BoardInfo(
    val serial: String = "",
    val proto: Int = 0,
    val ip: String = "",
    val host: String = "",
    val firmware: String = "",
    val pagesPrinted: Long = 0,
    val ready: Boolean = false,
    val engineStatus: Int = 0,
    val engineId: Int = 0,
    val machineFault: Long = 0,
    val jobPhase: Long = 0,                 // 0 = idle
    val jobId: Long = 0,
    val jobVia: String = "",
    val jobEnd: String = "",
    val jobPage: Long = 0,
    val jobPages: Long = 0,
    val jobOwner: String = "",
    val jobName: String = "",
    val jobUser: String = "",
    val queue: List<QueuedJob> = emptyList(),
    val queueTotal: Int = 0,
    val name: String = "",
    val cal: PrinterCal? = null,
    val directNet: String = "",
    val lastJobFailed: Boolean = false,
    val rssi: Int = 0,
    val channel: Int = 0,
    val linkWeak: Boolean = false,
    val viaDirectAp: Boolean = false,
    val uptimeSeconds: Long = 0,
    val ssid: String = "",
    /** OTA state; null when not reported. -1 = cable only, 1..3 = updating. */
    val ota: Int? = null,
    val otaPercent: Int = 0,
    /** Remote-print state; null when not reported. */
    val remoteOn: Boolean? = null,
    val remoteLink: Int = 0,
    val remoteEvents: Long = 0,
    val remoteId: String = "",
    val viaRemote: Boolean = false,
    /** The printer holds its job until the tray is confirmed (TRAY_OK). */
    val trayGate: Boolean = false,
) {
    /**
     * Falls back from name to the shortened host to the serial; for example, an empty name with
     * host "np-a.local" gives "NP-A".
     */
    val displayName: String get() = name.ifEmpty { shortHost(host).ifEmpty { serial } }

    /**
     * The local copy lets the null check smart-cast; states 0 and -1 do not count as updating.
     */
    val updating: Boolean get() { val s = ota; return s != null && s in 1..3 }

    /** Board can't update over the air (cable only). */
    val cableOnly: Boolean get() = ota != null && ota == -1

    /**
     * OTA is possible only for states 0 to 3, so -1 (cable only) and null both give false.
     */
    val canOta: Boolean get() { val s = ota; return s != null && s in 0..3 }

    /**
     * A null ota counts as not updating, so a board that never reports OTA is idle whenever
     * jobPhase is 0.
     */
    val idle: Boolean get() = jobPhase == 0L && !updating

    /**
     * A missing "proto" key parses as 0, which disables this and the later protocol gates.
     */
    val speaksNpl: Boolean get() = proto >= 1

    val canRemote: Boolean get() = proto >= 4

    /** Prints two-sided jobs: only a protocol-5 printer takes the duplex job flag. */
    val duplex: Boolean get() = proto >= 5

    /** The active/last job came in remotely rather than through a local connection. */
    val jobRemote: Boolean get() = jobVia == "remote"

    /** Looks like a genuine NP2900w board: 12-hex-char serial and a non-empty firmware version. */
    val looksLikeNp2900w: Boolean
        get() = serial.length == 12 && serial.all { it in '0'..'9' || it in 'A'..'F' } &&
                firmware.isNotEmpty()

    companion object {
        fun shortHost(host: String): String =
            host.removeSuffix(".local").uppercase()

        // Throws if the text is not valid JSON or is not a JSON object; viaRemote is always false
        // in the result.
        fun parse(json: String): BoardInfo {
            val o = Json.parseToJsonElement(json).jsonObject
            // A missing or non-array "jq" gives an empty queue, and non-object entries are
            // dropped. The USB flag is set by either a non-zero numeric "usb" or via equal to
            // "usb".
            val queue = (o["jq"] as? JsonArray)?.mapNotNull { el ->
                (el as? JsonObject)?.let {
                    QueuedJob(
                        it.str("u"), it.str("n"),
                        it.readUnsignedInt("p"),
                        it.readInt("usb") != 0 || it.str("via") == "usb",
                        it.readUnsignedInt("id"), it.readUnsignedInt("t"),
                        it.readInt("k") != 0,
                        it.str("via") == "remote",
                    )
                }
            } ?: emptyList()
            // Calibration is kept only when the array has exactly two unquoted integers; for
            // example, [3,"4"] or [3] gives null.
            val cal = (o["cal"] as? JsonArray)?.takeIf { it.size == 2 }?.let {
                val x = it[0].primitiveInt(); val y = it[1].primitiveInt()
                if (x != null && y != null) PrinterCal(x, y) else null
            }
            // queueTotal prefers "jqn" clamped to at least 0 and otherwise uses the decoded queue
            // size. So jqn -2 gives 0, and a missing jqn with three entries gives 3. An ota below
            // -1 becomes null.
            return BoardInfo(
                serial = o.str("sn").uppercase(),
                proto = o.readInt("proto"),
                ip = o.str("ip"),
                host = o.str("host"),
                firmware = o.str("fw"),
                pagesPrinted = o.readUnsignedInt("pg"),
                ready = o.readInt("ready") != 0,
                engineStatus = o.str("est").hex16(),
                engineId = o.str("eid").hex16(),
                machineFault = o.readUnsignedInt("mf"),
                jobPhase = o.readUnsignedInt("jst"),
                jobId = o.readUnsignedInt("jid"),
                jobVia = o.str("jvia"),
                jobEnd = o.str("jend"),
                jobPage = o.readUnsignedInt("jpg"),
                jobPages = o.readUnsignedInt("jpgs"),
                jobOwner = o.str("jown"),
                jobName = o.str("jname"),
                jobUser = o.str("juser"),
                queue = queue,
                queueTotal = o["jqn"]?.primitiveInt()?.coerceAtLeast(0) ?: queue.size,
                name = o.str("name"),
                cal = cal,
                directNet = o.str("dnet"),
                lastJobFailed = o.readInt("jerr") != 0,
                rssi = o.readInt("rssi"),
                channel = o.readInt("ch"),
                linkWeak = o.readInt("weak") != 0,
                viaDirectAp = o.readInt("ap") != 0,
                uptimeSeconds = o.readUnsignedInt("up"),
                ssid = o.str("ssid"),
                ota = o["ota"]?.primitiveInt()?.takeIf { it >= -1 },
                otaPercent = o.readInt("otap").coerceIn(0, 100),
                remoteOn = o["rm"]?.primitiveInt()?.let { it != 0 },
                remoteLink = o.readInt("rml"),
                remoteEvents = o.readUnsignedInt("rme"),
                remoteId = o.str("rid"),
                viaRemote = false,
                trayGate = o.readInt("tray") != 0,
            )
        }

        // Quoted numbers are rejected, so "5" as a string yields null rather than 5; values
        // outside Int also give null.
        private fun JsonElement.primitiveInt(): Int? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

        // Only string primitives count; numbers, booleans, JSON null and nested values all give
        // "".
        private fun JsonObject.str(k: String): String =
            (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

        /** Numeric (unquoted) JSON value as Int; 0 when absent, quoted or out of range. */
        private fun JsonObject.readInt(k: String): Int =
            (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: 0

        /** Numeric (unquoted) JSON value as an unsigned 32-bit number; 0 when absent, quoted or out of range. */
        private fun JsonObject.readUnsignedInt(k: String): Long {
            // Quoted values and non-primitives return 0 right away.
            val p = (this[k] as? JsonPrimitive)?.takeIf { !it.isString } ?: return 0L
            // Keeps 0 to 4294967295; a negative value such as -1 becomes 0 rather than wrapping
            // around.
            return p.longOrNull?.takeIf { it in 0..0xFFFF_FFFFL } ?: 0L
        }

        // Parses a 16-bit hex value with an optional 0x or 0X prefix. For example, "0x1A2B" gives
        // 6699, while "10000", "-1", an empty string or non-hex text all give 0.
        private fun String.hex16(): Int {
            val s = if (startsWith("0x", true)) substring(2) else this
            return s.toIntOrNull(16)?.takeIf { it in 0..0xFFFF } ?: 0
        }
    }
}
