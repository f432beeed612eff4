package com.calvetor.np2900w.core

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The kept readings of printers reached by address, and a link grade per
 * printer built from their answers.
 */
class RemoteLooks(
    /** The phone's own identity, read at each connection. */
    private val me: () -> RemoteIdentity?,
    /** This device's name, read at each connection. */
    private val deviceName: () -> String,
) {
    /** One kept reading; [info] is null when [why] says what went wrong. */
    class Look(
        val at: Long,
        val info: BoardInfo?,
        val why: Throwable?,
        val statusMs: Double?,
    )

    /**
     * Concurrent map, so [last], [forget] and [keep] work without the [grades] lock.
     */
    private val looks = ConcurrentHashMap<String, Look>()

    /** The link grade per printer id; this map is also the lock for [jobs]. */
    private val grades = HashMap<String, LinkGrade>()

    /** Progress readers of transfers in flight per printer id, under the [grades] lock. */
    private val jobs = HashMap<String, () -> Long>()

    /** Monotonic clock in milliseconds. */
    private fun mono() = System.nanoTime() / 1_000_000L

    /**
     * Callers must hold the [grades] lock, since [grades] is a plain HashMap.
     */
    private fun gradeOf(id: String) = grades.getOrPut(id) { LinkGrade() }

    /** The current link state of one printer, a transfer in flight counting as contact. */
    data class LinkView(val grade: HealthGrade, val ms: Double?, val busy: Boolean, val alive: Boolean)

    /** Marks a transfer to [id] as in flight until [jobEnded]; [heard] reports its progress. */
    fun jobStarted(id: String, heard: () -> Long) {
        synchronized(grades) { jobs[id] = heard }
    }

    /** A transfer to [id] has ended. */
    fun jobEnded(id: String) {
        synchronized(grades) { jobs.remove(id) }
    }

    fun link(id: String): LinkView = synchronized(grades) {
        val g = gradeOf(id)
        // With no transfer in flight, progress reads as 0.
        LinkView(g.grade, g.ms, g.busy, g.alive(mono(), jobs[id]?.invoke() ?: 0))
    }

    private fun graded(id: String, info: BoardInfo, ms: Double) =
        synchronized(grades) {
            // A board that isn't idle, or has a transfer in flight, answers as busy.
            val busy = !info.idle || jobs.containsKey(id)
            gradeOf(id).answered(mono(), ms, busy)
        }

    /** Whether a failure is likely passing: neither a refusal nor an offline
     *  answer, and the printer was heard from recently. */
    private fun momentary(id: String, error: Throwable) = synchronized(grades) {
        // Refusals and offline answers are never treated as passing, however recent the contact.
        error !is RemoteRefusedException && error !is RemoteOfflineException &&
            gradeOf(id).alive(mono(), jobs[id]?.invoke() ?: 0)
    }

    /** The connection target for [p], as [me] on [deviceName]; an IOException while the phone has no identity. */
    fun target(p: RemotePrinter): RemoteTarget =
        RemoteBook.target(p, me() ?: throw IOException("this phone has no remote identity yet"), deviceName())

    fun last(id: String): Look? = looks[id]

    fun forget(id: String) {
        looks.remove(id)
    }

    /** Keeps [look] and logs when the reading's failure starts, changes or ends. */
    private fun keep(printer: RemotePrinter, look: Look) {
        // put returns the previous reading, so a failure is logged only when its description
        // differs from the last one, not on every repeat.
        val old = looks.put(printer.id, look)
        if (look.why != null && (old?.why == null ||
                RemoteNplLink.describe(old.why) != RemoteNplLink.describe(look.why))
        ) {
            Log.info("remote: printer ${printer.serial} (${printer.id}) - ${RemoteNplLink.describe(look.why)}")
        } else if (look.why == null && old?.why != null) {
            Log.info("remote: printer ${printer.serial} (${printer.id}) answers again")
        }
        changed?.invoke()
    }

    /** Fails when a printer with a saved serial answers as another one. */
    private fun checkSerial(printer: RemotePrinter, hello: NplHello) {
        // An empty saved serial skips the check, and serials are compared regardless of case.
        if (printer.serial.isNotEmpty() &&
            !hello.serial.equals(printer.serial, ignoreCase = true)
        ) {
            throw IOException(
                "the printer answering is ${hello.serial}, not ${printer.serial}"
            )
        }
    }

    /** Called after each kept reading. */
    @Volatile
    var changed: (() -> Unit)? = null

    /**
     * Reads one printer and keeps the result. Returns the kept reading when it is
     * younger than [lookEveryMs], unless [fresh] is set.
     */
    suspend fun look(p: RemotePrinter, fresh: Boolean = false): Look {
        val last = looks[p.id]
        if (!fresh && last != null) {
            // Age is judged on the wall clock, the same clock that stamps [Look.at].
            if (System.currentTimeMillis() - last.at < lookEveryMs) return last
        }
        var info: BoardInfo? = null
        var error: Throwable? = null
        var statusMs: Double? = null
        try {
            RemoteNplLink.connect(target(p)).use { link ->
                RemoteBook.answered(p.id, link.welcome)
                val hello = link.client.hello("NP2900W-Android-remote")
                checkSerial(p, hello)
                val sw = System.nanoTime()
                val raw = link.client.status()
                statusMs = (System.nanoTime() - sw) / 1e6
                // A relayed reading carries no address and is marked remote.
                info = BoardInfo.parse(raw).copy(ip = "", viaRemote = true)
                // info is a captured var, so it is read through let rather than smart-cast.
                info?.let { PrinterRestarts.observe(it.serial, it.uptimeSeconds) }
            }
        } catch (e: RemoteRefusedException) {
            RemoteBook.answered(p.id, e.welcome)
            error = e
        } catch (e: IOException) {
            error = e
        } catch (e: IllegalArgumentException) {
            error = e
        }
        val reading = Look(System.currentTimeMillis(), info, error, statusMs)
        // Non-null here, because info is only set after statusMs in the same block.
        info?.let { graded(p.id, it, statusMs!!) }
        // A passing miss is not kept; the earlier reading stands unless a fresh one was asked for.
        if (info == null && error != null && momentary(p.id, error)) {
            Log.info("remote: look at ${p.serial} - no answer for now, it answered moments ago")
            // A fresh request still gets the failed reading, but [looks] keeps the older one.
            return if (fresh || last == null) reading else last
        }
        keep(p, reading)
        return reading
    }

    /** How long [look] reuses a kept reading. */
    var lookEveryMs: Long = 60_000

    /** How often a live watch polls. */
    var watchEveryMs: Long = 2_000

    /** Delay before a watch reconnects after a failure. */
    var watchRetryMs: Long = 10_000

    /** Delay before a watch reconnects after the printer refused the session. */
    var refusedRetryMs: Long = 60_000

    /**
     * Polls [printer] over one kept connection, keeping every reading, until the
     * coroutine ends or the printer leaves the book; reconnects after failures.
     */
    suspend fun watch(printer: RemotePrinter) {
        while (coroutineContext.isActive) {
            // Re-read the book each round; stop once the printer is gone from it.
            val current = RemoteBook.find(printer.id) ?: return
            // Refusals replace this with [refusedRetryMs]; every other failure waits
            // [watchRetryMs].
            var retryMs = watchRetryMs
            try {
                RemoteNplLink.connect(target(current)).use { link ->
                    RemoteBook.answered(current.id, link.welcome)
                    val hello = link.client.hello("NP2900W-Android-watch")
                    checkSerial(current, hello)
                    Log.info("remote: watching printer ${current.serial} (${current.id}) live")
                    // Only cancellation or a thrown failure leaves this loop.
                    while (coroutineContext.isActive) {
                        val sw = System.nanoTime()
                        val raw = link.client.status()
                        val ms = (System.nanoTime() - sw) / 1e6
                        val info = BoardInfo.parse(raw).copy(ip = "", viaRemote = true)
                        PrinterRestarts.observe(info.serial, info.uptimeSeconds)
                        keep(current, Look(System.currentTimeMillis(), info, null, ms))
                        graded(current.id, info, ms)
                        delay(watchEveryMs)
                    }
                }
            } catch (e: RemoteRefusedException) {
                RemoteBook.answered(current.id, e.welcome)
                keep(current, Look(System.currentTimeMillis(), null, e, null))
                retryMs = refusedRetryMs
            } catch (e: IOException) {
                // A busy printer or a passing miss is logged but not kept.
                val name = current.serial
                Log.info("remote: watch of $name - ${RemoteNplLink.describe(e)}; again in ${watchRetryMs / 1000} s")
                // A busy printer or a passing miss leaves the earlier reading in place.
                if (e !is RemoteBusyException && !momentary(current.id, e)) {
                    keep(current, Look(System.currentTimeMillis(), null, e, null))
                }
            } catch (e: IllegalArgumentException) {
                keep(current, Look(System.currentTimeMillis(), null, e, null))
            }
            delay(retryMs)
        }
    }

    /**
     * The health check: the phone's network, the relay server's health, and
     * [rounds] status readings of the printer over one connection.
     */
    suspend fun check(p: RemotePrinter, rounds: Int = 5): RemoteCheck {
        val net = RemoteHealth.netKind()
        // Only the first door in order is probed; with no doors, the server is reported as not ok.
        val door = RelayDoors.inOrder(RemoteNplLink.doors()).firstOrNull()
        val server = door?.let { RemoteHealth.server(RelayDoors.healthUri(it)) }
            ?: RemoteHealth.Server(false, null, "", false)
        val pings = ArrayList<Double>()
        var info: BoardInfo? = null
        var error: Throwable? = null
        try {
            RemoteNplLink.connect(target(p)).use { link ->
                RemoteBook.answered(p.id, link.welcome)
                link.client.hello("NP2900W-Android-check")
                // A rounds value of zero or less still takes one reading.
                repeat(maxOf(1, rounds)) {
                    val sw = System.nanoTime()
                    val raw = link.client.status()
                    pings.add((System.nanoTime() - sw) / 1e6)
                    info = BoardInfo.parse(raw).copy(ip = "", viaRemote = true)
                }
            }
        } catch (e: RemoteRefusedException) {
            RemoteBook.answered(p.id, e.welcome)
            error = e
        } catch (e: IOException) {
            error = e
        } catch (e: IllegalArgumentException) {
            error = e
        }
        val medianMs = RemoteHealth.median(pings)
        // Every ping is graded separately, each judged busy or not by the last reading.
        info?.let { reading -> pings.forEach { graded(p.id, reading, it) } }
        // As in [look], a passing miss is not kept.
        if (info != null || error == null || !momentary(p.id, error)) {
            // Kept when there is a reading, no error, or a failure that isn't passing.
            keep(p, Look(System.currentTimeMillis(), info, error, medianMs))
        }
        val cardLine = if (info != null) "${medianMs?.toInt()} ms" else RemoteNplLink.describe(error)
        val serverLine = if (server.ok) "${server.ms?.toInt()} ms ${server.colo}" else "unreachable"
        Log.info("remote: check of ${p.serial} - network ${net.ifEmpty { "none" }}, server ${door?.url?.host} $serverLine, printer $cardLine")
        return RemoteCheck(System.currentTimeMillis(), net, server.ok, server.ms, door?.url?.host ?: "",
            server.colo, server.paused, info != null, medianMs, error)
    }

    /** For the worker: a fresh look at the printer with [serial] and a way to
     *  connect to it, or null for an unknown serial. */
    fun route(serial: String): suspend () -> JobRunner.RemoteRoute? = {
        RemoteBook.bySerial(serial)?.let { printer ->
            val look = look(printer, true)
            // The target is built once, so every later connect uses the identity and device name
            // read now.
            val target = target(printer)
            JobRunner.RemoteRoute(look.info, look.why) { RemoteNplLink.connect(target) }
        }
    }
}
