package com.calvetor.np2900w.core

import java.io.IOException
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request

// Latency grades for the remote connection.
object RemoteHealth {
    const val GOOD_MS = 500.0
    const val SLOW_MS = 2000.0

    // A drop this recent (in seconds) grades the printer link Poor.
    const val RECENT_DROP_S: Long = 600

    // Grade from a round-trip time in milliseconds.
    fun of(ms: Double?): HealthGrade = when {
        ms == null -> HealthGrade.Unknown
        ms < GOOD_MS -> HealthGrade.Good
        // Exactly 500 ms grades Slow, and exactly 2000 ms still grades Slow.
        ms <= SLOW_MS -> HealthGrade.Slow
        else -> HealthGrade.Poor
    }

    // Grade from the printer's RM link health.
    fun ofPrinter(h: RmHealth, printerNow: Long): HealthGrade = when {
        // A zero upSince grades Down before any drop or latency is looked at.
        h.upSince == 0L -> HealthGrade.Down
        // A zero lastDrop or printerNow skips the recency check, so the grade falls back to
        // latency.
        h.lastDrop != 0L && printerNow != 0L &&
            (printerNow - h.lastDrop) < RECENT_DROP_S -> HealthGrade.Poor
        else -> of((h.avgMs ?: h.rttMs)?.toDouble())
    }

    // The worse of two grades; Unknown never lowers a known grade.
    fun worse(a: HealthGrade, b: HealthGrade): HealthGrade =
        if (a == HealthGrade.Unknown || b != HealthGrade.Unknown && a.ordinal < b.ordinal) b else a

    // Median for the health samples.
    fun median(ms: List<Double>): Double? {
        if (ms.isEmpty()) return null
        val s = ms.sorted()
        // Even counts average the middle pair: [1, 3, 5, 7] gives 4.0.
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }

    class Server(val ok: Boolean, val ms: Double?, val colo: String, val paused: Boolean)

    // Fetches the health url twice; the last fetch's time, colo and
    // paused flag are reported. Any failed fetch reports not ok.
    suspend fun server(healthUrl: String): Server {
        var ms: Double? = null
        var colo = ""
        var paused = false
        try {
            repeat(2) {
                val start = System.nanoTime()
                val req = Request.Builder().url(healthUrl)
                    .header("User-Agent", RemoteNet.userAgent).build()
                val body = RemoteNet.call(req).use { resp ->
                    if (!resp.isSuccessful) return Server(false, null, "", false)
                    withContext(Dispatchers.IO) { resp.body?.string() ?: "" }
                }
                // The time includes reading the body.
                ms = (System.nanoTime() - start) / 1e6
                // Malformed JSON throws a SerializationException, which the
                // IllegalArgumentException handler catches.
                val obj = Json.parseToJsonElement(body) as? JsonObject
                colo = (obj?.get("colo") as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
                // Only a "true" content marks the server paused.
                paused = (obj?.get("paused") as? JsonPrimitive)?.content == "true"
            }
        } catch (_: IOException) {
            return Server(false, null, "", false)
        } catch (_: IllegalArgumentException) {
            return Server(false, null, "", false)
        }
        return Server(true, ms, colo, paused)
    }

    // Supplies a label for the current network class; empty by default.
    @Volatile
    var netKind: () -> String = { "" }
}
