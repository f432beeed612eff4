package com.calvetor.np2900w.core

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Relay discovery. Fetches a signed list of relay doors and orders them.
 * Only a list whose signature checks out against the FwManifest key is kept.
 *
 * The TTL is in hours, 1 to 168, 24 when the list gives none.
 */
object RelayDoors {

    /** The signed door list and its detached signature. */
    const val LIST_URL = "https://dl.vendor.example/relay/doors.json"
    const val SIG_URL = "https://dl.vendor.example/relay/doors.json.sig"

    /**
     * Built in door, used when we cannot get or cannot trust a remote list.
     */
    @Volatile var builtIn = "wss://relay.vendor.example/v1"

    /** Caps on the door count and on the list size in bytes. */
    const val MAX_DOORS = 4
    const val FILE_MAX = 1024

    class Door(val url: URI, val prio: Int, val region: String)
    class DoorList(val doors: List<Door>, val ttlHours: Int)

    @Volatile private var list: DoorList? = null
    @Volatile private var next = 0L
    // One fetch at a time.
    private val gate = Mutex()

    /** Where the last good list and its signature are kept. Null keeps them in memory only. */
    @Volatile var cacheFile: File? = null

    /** Fetch by url, replaceable. */
    @Volatile var fetch: suspend (String) -> ByteArray = { RemoteNet.get(it) }

    /**
     * The current door list. Falls back to the cached list on disk and then
     * to the built in door when a fresh list cannot be fetched or verified.
     *
     * @return The door list, never empty.
     */
    suspend fun current(): DoorList = gate.withLock {
        val now = System.currentTimeMillis()
        list?.let { if (now < next) return@withLock it }
        try {
            val json = fetch(LIST_URL)
            val sig = fetch(SIG_URL)
            (if (verify(json, sig)) parse(json) else null)?.let { parsed ->
                list = parsed
                // The hours are widened to Long before multiplying. With the default of 24 hours,
                // this is 86,400,000 ms.
                next = now + parsed.ttlHours * 3_600_000L
                keep(json, sig)
                return@withLock parsed
            }
        } catch (e: IOException) { }

        // Failed to get or verify a fresh list. Try again in an hour.
        next = now + 3_600_000L
        // Last good list off disk, only if it passes the same signature check.
        if (list == null) cacheFile?.let { f ->
            try {
                if (f.isFile && File("${f.path}.sig").isFile) {
                    val j = f.readBytes()
                    // A cached pair that fails the check or parses to null leaves list null, so
                    // the built in door is used.
                    if (verify(j, File("${f.path}.sig").readBytes())) list = parse(j)
                }
            } catch (e: IOException) { }
        }
        // Storing the default means calls within the next hour return it without fetching.
        return@withLock list ?: default().also { list = it }
    }

    /**
     * Forces the next current() to fetch. The measured order is left as it is.
     */
    fun reset() {
        list = null
        next = 0L
    }

    private fun keep(json: ByteArray, sig: ByteArray) {
        val f = cacheFile ?: return
        try {
            f.parentFile?.mkdirs()
            // The list is written before its signature. If the second write fails, the mismatched
            // pair fails verification on load and is ignored.
            f.writeBytes(json)
            File("${f.path}.sig").writeBytes(sig)
        } catch (e: IOException) { }
    }

    /**
     * Verify the detached hex signature over the raw (exact downloaded) bytes.
     *
     * @return Whether the signature checks out.
     */
    fun verify(json: ByteArray, sigText: ByteArray, key: ByteArray = FwManifest.PUBLIC_KEY): Boolean {
        // Trimming tolerates a trailing newline in the signature file.
        val hex = String(sigText, Charsets.US_ASCII).trim()
        // Exactly 128 hex chars, a 64 byte signature.
        if (hex.length != 128 || hex.any { Character.digit(it, 16) < 0 }) return false
        // Two hex chars make each byte. For example, "ff" becomes -1.
        val sig = ByteArray(64) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        return FwManifest.verifyDetached(json, sig, key)
    }

    /**
     * Validate the door list. Doors with a bad URL or a priority outside
     * 0..255 are dropped, at most MAX_DOORS are kept, ordered by priority.
     * Returns null unless product and version match and at least one door survives.
     */
    fun parse(json: ByteArray): DoorList? {
        // The size check is on raw bytes, before any decoding.
        if (json.size > FILE_MAX) return null
        val o = try {
            Json.parseToJsonElement(json.toString(Charsets.UTF_8)) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return null
        if ((o["product"] as? JsonPrimitive)?.takeIf { it.isString }?.content != "NP2900W-RELAY") return null
        // v must be the number 1. A quoted "1" is rejected.
        if ((o["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull != 1) return null
        // Out of range values are clamped. For example, 500 becomes 168 and 0 becomes 1.
        val ttl = ((o["ttl_h"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: 24).coerceIn(1, 168)
        val arr = o["doors"] as? JsonArray ?: JsonArray(emptyList())
        val doors = arr.mapNotNull {
            val d = it as? JsonObject ?: return@mapNotNull null
            val url = (d["url"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return@mapNotNull null
            // A quoted or fractional prio falls back to 1 rather than dropping the door.
            val prio = (d["prio"] as? JsonPrimitive)?.takeIf { p -> !p.isString }?.intOrNull ?: 1
            val region = (d["region"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: "*"
            // A door is dropped when its prio falls outside 0..255.
            doorUri(url)?.takeIf { prio in 0 until 256 }?.let { Door(it, prio, region) }
        }.sortedBy { it.prio }.take(MAX_DOORS)
        if (doors.isEmpty()) return null
        return DoorList(doors, ttl)
    }

    /**
     * A door must be wss with a host, and carry no userinfo, query or fragment.
     */
    fun doorUri(s: String): URI? {
        val u = try { URI(s) } catch (_: URISyntaxException) { return null }
        if (u.scheme != "wss") return null
        if (u.rawQuery != null || u.rawFragment != null) return null
        val host = u.host
        if (host.isNullOrEmpty() || u.rawUserInfo != null) return null
        return u
    }

    /**
     * The built in door, for when discovery fails.
     * @return A list with the single built in door.
     */
    fun default(): DoorList =
        DoorList(listOf(Door(doorUri(builtIn) ?: URI("wss://relay.vendor.example/v1"), 1, "*")), 24)

    /*───────────────────────────  Choosing the door  ───────────────────────────*/

    // Last measured order of the doors.
    private var ranked: List<Door> = emptyList()
    private val rankGate = Mutex()
    private val rankLock = Object()

    // The list the order was taken from, and when.
    private var rankedOf: DoorList? = null
    private var rankedAt = 0L

    /**
     * How often the order is measured again, and the timeout for each health probe.
     */
    @Volatile var rankEveryMs = 30 * 60_000L
    @Volatile var rankTimeoutMs = 6_000L

    /** Health probe by url, replaceable. */
    @Volatile var health: suspend (String) -> RemoteHealth.Server = { RemoteHealth.server(it) }

    /**
     * SupervisorJob keeps one failed measurement from cancelling later launches.
     */
    private val side = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var measuring: Job? = null

    /**
     * The doors in the order to try them.
     * A list of fewer than two doors comes back as given; when its order is stale a
     * measurement is started in the background unless one is running.
     * A longer list is measured and ranked, unless a fresh order for it exists.
     */
    suspend fun inOrder(list: DoorList): List<Door> {
        if (list.doors.size < 2) {
            synchronized(rankLock) {
                // Identity, not content, decides freshness. A refetched list is a new object, so
                // it is always measured again, even when its doors are unchanged.
                val fresh = rankedOf === list && System.currentTimeMillis() - rankedAt < rankEveryMs
                if (!fresh && measuring?.isActive != true) {
                    // Stamping the list and time before launching keeps concurrent callers from
                    // starting a second background measurement. ranked is not updated by it.
                    rankedOf = list
                    rankedAt = System.currentTimeMillis()
                    // runCatching keeps a failed probe from escaping into the supervisor scope.
                    measuring = side.launch { runCatching { measure(list) } }
                }
            }
            return list.doors
        }
        return rankGate.withLock {
            // Re-check under the lock, a previous caller may have measured while we waited.
            synchronized(rankLock) {
                if (rankedOf === list && System.currentTimeMillis() - rankedAt < rankEveryMs)
                    return@withLock ranked
            }
            // Measuring happens outside rankLock because a synchronized block cannot suspend.
            // rankGate keeps a second caller waiting here until this order is stored.
            val r = rank(measure(list))
            synchronized(rankLock) {
                ranked = r
                rankedOf = list
                rankedAt = System.currentTimeMillis()
            }
            return@withLock r
        }
    }

    /**
     * A door failed. Mark the order stale so the next call measures again.
     */
    fun failed() { synchronized(rankLock) { rankedAt = 0L } }

    private fun answered(sv: RemoteHealth.Server) = sv.ok && !sv.paused && sv.ms != null

    /**
     * Order against measured. Those that answered fastest first, then the others in their given order.
     */
    fun rank(m: List<Pair<Door, RemoteHealth.Server>>): List<Door> =
        m.filter { answered(it.second) }.sortedBy { it.second.ms }.map { it.first } +
            m.filter { !answered(it.second) }.map { it.first }

    /** Measure all doors in parallel, each probe bounded by rankTimeoutMs. */
    private suspend fun measure(dl: DoorList): List<Pair<Door, RemoteHealth.Server>> = coroutineScope {
        // Stands in for a probe that timed out or threw, so the door ranks with the unanswered
        // ones.
        val dead = RemoteHealth.Server(false, null, "", false)
        val ranked = dl.doors.map { d ->
            async { d to (withTimeoutOrNull(rankTimeoutMs) { runCatching { health(healthUri(d)) }.getOrNull() } ?: dead) }
        }.awaitAll()
        Log.info("remote: doors - " + ranked.joinToString(", ") { (d, r) ->
            "${d.url.host} " + if (r.ok) "${String.format("%.0f", r.ms ?: 0.0)} ms" +
                (if (r.colo.isNotEmpty()) " ${r.colo}" else "") + (if (r.paused) " paused" else "") else "no answer"
        })
        ranked
    }

    // Host, port when given, and the path without trailing slashes.
    private fun base(d: Door): String {
        val url = d.url
        // URI.port is -1 when absent, which leaves the port out.
        val port = if (url.port > 0) ":${url.port}" else ""
        return url.host + port + (url.rawPath ?: "").trimEnd('/')
    }

    /**
     * The URI a client should use to reach the device over a door, with the ticket in the query.
     */
    fun deviceUri(d: Door, printerId: String, ticket: ByteArray): String =
        "wss://" + base(d) + "/device/" + printerId + "?t=" + RemoteWire.b64Url(ticket)

    /**
     * The health probe for a door, over https to the same host and path.
     */
    fun healthUri(d: Door): String =
        "https://" + base(d) + "/health"
}
