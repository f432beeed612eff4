package com.calvetor.np2900w.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds NP2900W boards ([BoardProbe]) across an IPv4 subnet by probing each
 * candidate address.
 *
 * Port parameter mirrors [BoardProbe.probe]; the default here is 80.
 *
 * The subnet is derived from the phone's own address, treated as at least a
 * /24: a prefix shorter than 24 bits is narrowed to 24, a longer one is kept
 * (capped at 32).
 */
object SubnetScanner {

    /** Per-host probe timeout. */
    var probeTimeoutMs = 400

    /** In-flight probe cap so a /24 doesn't open 254 sockets at once. */
    var parallelism = 64

    /**
     * Every host address in the subnet containing [address], with the prefix
     * clamped to 24..32. Excludes the network address, the broadcast address,
     * and the device's own address. Input that is not IPv4 returns an empty
     * list.
     */
    fun candidates(address: ByteArray, prefixLength: Int): List<String> {
        // Bytes are signed, so each is masked with 0xff before shifting; without it 192 (byte -64)
        // would smear ones into the higher octets.
        if (address.size != 4) return emptyList()
        val ip = ((address[0].toLong() and 0xffL) shl 24) or
            ((address[1].toLong() and 0xffL) shl 16) or
            ((address[2].toLong() and 0xffL) shl 8) or
            (address[3].toLong() and 0xffL)
        val effectivePrefixLength = prefixLength.coerceAtLeast(24).coerceAtMost(32)
        // With prefix 24 the mask is 0xffffff00; with 32 it is 0xffffffff.
        val mask = if (effectivePrefixLength == 0) 0L else (0xffff_ffffL shl (32 - effectivePrefixLength)) and 0xffff_ffffL
        val network = ip and mask
        val broadcastLong = network or mask.inv().and(0xffff_ffffL)
        val out = ArrayList<String>()
        var h = network + 1
        // For /31 and /32 the network plus one is not below broadcast, so the result is empty.
        while (h < broadcastLong) {
            if (h != ip) {
                out.add("${(h ushr 24) and 0xff}.${(h ushr 16) and 0xff}.${(h ushr 8) and 0xff}.${h and 0xff}")
            }
            h++
        }
        return out
    }

    /** True for a 169.254.0.0/16 address (APIPA "no DHCP" fallback). */
    fun isApipa(address: ByteArray): Boolean =
        address.size == 4 &&
            (address[0].toInt() and 0xff) == 169 && (address[1].toInt() and 0xff) == 254

    /**
     * Probe [targets] concurrently; return every responding board, deduplicated
     * and sorted by serial. [found] fires (on an IO thread) as each board
     * answers so the UI can show finds live.
     */
    suspend fun scan(
        targets: List<String>,
        found: ((BoardInfo) -> Unit)? = null,
        port: Int = 80,
    ): List<BoardInfo> = coroutineScope {
        // Keyed by serial, so a board answering on two addresses is reported once.
        val results = LinkedHashMap<String, BoardInfo>()
        val gate = Semaphore(parallelism)
        targets.distinct().map { ip ->
            async(Dispatchers.IO) {
                gate.withPermit {
                    val info = BoardProbe.probe(ip, probeTimeoutMs, port)
                    if (info != null) {
                        // Probes finish on parallel IO threads, so the check and the insert must
                        // be atomic.
                        val isNew = synchronized(results) {
                            if (results.containsKey(info.serial)) false
                            else { results[info.serial] = info; true }
                        }
                        // Invoked outside the lock so a slow callback doesn't stall other probes'
                        // inserts.
                        if (isNew) found?.invoke(info)
                    }
                }
            }
        }.awaitAll()
        synchronized(results) { results.values.sortedBy { it.serial } }
    }
}
