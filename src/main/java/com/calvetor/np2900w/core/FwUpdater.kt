package com.calvetor.np2900w.core

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Updates a printer's firmware over an [NplLink], then watches the printer
 * restart to confirm the new version.
 *
 * Opening the link and probing the board are supplied by the caller, so the
 * class holds no transport of its own.
 */
class FwUpdater(
    private val serial: String,
    private val newVersion: String,
    private val file: ByteArray,
    private val connect: suspend () -> NplLink,
    private val probe: suspend () -> BoardInfo?,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    var pollMs: Long = 2_000
    var windowMs: Long = 120_000
    var answerTimeoutMs: Long = 90_000

    /** How long the printer may keep reporting its old firmware after a
     *  lost answer before the file is called not taken. */
    var notTakenGraceMs: Long = 6_000

    /**
     * Sends the file to the printer and returns the verdict; [step]
     * reports the progress.
     */
    suspend fun run(step: (FwStep, Int) -> Unit): FwResult {
        step(FwStep.Checking, 0)
        val link = try {
            connect()
        } catch (e: IOException) {
            return FwResult(false, "fw.err.unreachable", detail = e.message ?: "")
        }
        var oldVersion = ""
        var oldUptime = 0L
        var t0 = now()
        var oldViaDirect = false
        var oldNick = ""
        var answered = false
        var early: NplFwResult? = null
        // The link is closed before watching; the watch uses only probe.
        link.use {
            val client = link.client
            try {
                val reply = client.hello("NP2900W-Android-update")
                // Compared ignoring case; a different printer stops the update before anything is
                // sent.
                if (!reply.serial.equals(serial, true))
                    return FwResult(false, "fw.err.unreachable", detail = "answered as ${reply.serial}")
                val old = BoardInfo.parse(client.status())
                oldVersion = old.firmware
                oldUptime = old.uptimeSeconds
                oldViaDirect = old.viaDirectAp
                oldNick = old.host.removeSuffix(".local").uppercase()
                if (old.updating) return FwResult(false, "fw.err.updating")
                // Refuse an equal or older image before sending a byte.
                when (FwVersion.compare(newVersion, old.firmware)) {
                    // Null means one of the versions could not be compared.
                    null -> return FwResult(false, "fw.err.other", "version",
                        detail = "printer reports '${old.firmware}'")
                    in Int.MIN_VALUE..0 -> return FwResult(false, "fw.err.current")
                    else -> {}
                }
                // Baseline time, taken before the upload.
                t0 = now()
                Log.info("fw update: $serial over ${link.route}, $oldVersion -> $newVersion (${file.size} B)")
                // An answer that arrives before the whole file is sent
                // ends the upload.
                early = client.firmwareBegin(file.size)
                if (early == null) {
                    step(FwStep.Uploading, 0)
                    var sent = 0
                    while (sent < file.size && early == null) {
                        // The last chunk is shorter: 150000 bytes go as 61440, 61440 and 27120.
                        val n = minOf(NplSpec.DATA_CHUNK, file.size - sent)
                        withContext(Dispatchers.IO) { client.firmwareData(file, sent, n) }
                        sent += n
                        // Multiplying as Long keeps sent * 100 from overflowing Int on files over
                        // about 21 MB.
                        step(FwStep.Uploading, (sent * 100L / file.size).toInt())
                        // Poll for an early answer between chunks.
                        if (sent < file.size) {
                            // Not polled after the last chunk; firmwareResult waits for that
                            // answer.
                            early = client.takeEarlyFwResult()
                        }
                    }
                    if (early == null) {
                        // Set before waiting, so an IOException from here on means the whole file
                        // was sent and only the answer was lost.
                        answered = true
                        step(FwStep.Verifying, 100)
                        early = client.firmwareResult(answerTimeoutMs)
                    } else if (early!!.ok) {
                        // An ok before the whole file was sent is a
                        // malformed answer.
                        return FwResult(false, "fw.err.other", "protocol",
                            detail = "the printer said ok before the whole file was sent")
                    }
                }
            } catch (e: IOException) {
                // A refusal before the file was fully sent carries the
                // printer's error code.
                if (!answered && e is NplClosedException && e.code > 0) {
                    // E_AUTH, E_BUSY and E_UPDATING map to their own keys; any other positive code
                    // gives fw.err.other with "protocol" as the second argument.
                    val key = when (e.code) {
                        NplSpec.E_AUTH -> "fw.err.auth"
                        NplSpec.E_BUSY -> "fw.err.busy"
                        NplSpec.E_UPDATING -> "fw.err.updating"
                        else -> "fw.err.other"
                    }
                    return FwResult(false, key, if (key == "fw.err.other") "protocol" else "", detail = e.message ?: "")
                }
                if (answered) {
                    // The file was sent but the answer was lost; only
                    // watching the printer can tell the result.
                    Log.warn("fw update: no answer after the whole file (${e.message}) - watching the printer")
                    return watch(step, oldVersion, oldUptime, t0, true, oldViaDirect, oldNick)
                }
                // Collect an answer the printer may have sent before the
                // link dropped.
                delay(100)
                // A failure while reading the leftover answer still ends as a connection error; an
                // ok answer found here is ignored.
                val last = try { client.takeEarlyFwResult() } catch (_: IOException) { null }
                if (last != null && !last.ok)
                    return FwCodes.result(last)
                return FwResult(false, "fw.err.connection", detail = e.message ?: "")
            }
        }
        early?.let {
            Log.info("fw update: result '${it.code}' ${it.message}")
            if (!it.ok) return FwCodes.result(it)
            if (it.version.isNotEmpty() && it.version != newVersion)
                Log.warn("fw update: the printer says it wrote ${it.version}, the manifest says $newVersion")
        }
        // Without an answer the result is uncertain, so the watch opens on Verifying.
        return watch(step, oldVersion, oldUptime, t0, early == null, oldViaDirect, oldNick)
    }

    /**
     * Watches the printer after the upload until it reports the new version
     * with at least [CONFIRMED_UPTIME_S] of uptime, or the window runs out.
     */
    private suspend fun watch(
        step: (FwStep, Int) -> Unit,
        oldVersion: String,
        oldUptime: Long,
        t0: Long,
        uncertain: Boolean,
        oldViaDirect: Boolean,
        oldNick: String,
    ): FwResult {
        step(if (uncertain) FwStep.Verifying else FwStep.Restarting, 100)
        val t1 = now()
        // Whether the new or the old version has been seen.
        var newSeen = false
        var oldSeen = false
        // When the printer was first seen still on the old version after
        // a lost answer.
        var notTakenSince = -1L
        // A verdict for one probe, or null to keep watching.
        fun judge(info: BoardInfo?): FwResult? {
            if (info != null && info.serial.equals(serial, true)) {
                if (info.updating) {
                    // An updating report restarts the not-taken grace period.
                    notTakenSince = -1
                    step(if (info.ota == 3) FwStep.Restarting else FwStep.Verifying, 100)
                    return null
                }
                // Restarted if the uptime is shorter than the old uptime
                // plus the time since the baseline, with 3 s of slack.
                val restarted = info.uptimeSeconds + 3 < oldUptime + (now() - t0) / 1000
                if (FwVersion.compare(info.firmware, newVersion) == 0) {
                    newSeen = true
                    // The new version must stay up 15 s, so a boot that soon falls back is not
                    // counted as done.
                    if (info.uptimeSeconds >= CONFIRMED_UPTIME_S)
                        return FwResult(true, "fw.done", newVersion)
                    return null
                }
                // An empty old version never matches, so the printer is never judged to be on it.
                val onOld = oldVersion.isNotEmpty() && FwVersion.compare(info.firmware, oldVersion) == 0
                // The old version after the new one, or after a restart, is a rollback.
                if (onOld && (newSeen || restarted))
                    return FwResult(false, "fw.err.rollback",
                        detail = "back on ${info.firmware}")
                if (!onOld && restarted)
                    return FwResult(false, "fw.err.otherver", info.firmware,
                        detail = "came back on ${info.firmware}")
                if (onOld) {
                    oldSeen = true
                    // Only after a lost answer: with 6000 ms of grace and 2000 ms polls, about
                    // four probes on the old version end the watch.
                    if (uncertain) {
                        if (notTakenSince < 0) notTakenSince = now()
                        if (now() - notTakenSince >= notTakenGraceMs)
                            return FwResult(false, "fw.err.connection", detail =
                                "the answer was lost and the printer did not take the file; it keeps its current firmware")
                    }
                }
            }
            return null
        }
        // The window counts from the start of the watch, and each probe comes after a sleep.
        while (now() - t1 < windowMs) {
            sleep(pollMs)
            judge(safeProbe())?.let { return it }
        }
        // One last probe once the window is spent.
        judge(safeProbe())?.let { return it }
        if (newSeen)
            return FwResult(false, "fw.err.unconfirmed", newVersion,
                detail = "new version seen, never confirmed")
        // After a lost answer, staying on the old version ends as a timeout, not a rollback.
        if (oldSeen && !uncertain)
            return FwResult(false, "fw.err.rollback", detail = "never restarted")
        // Carries the old host name and route of the printer.
        return FwResult(false, "fw.err.timeout", oldNick, direct = oldViaDirect)
    }

    private suspend fun safeProbe(): BoardInfo? = try {
        probe()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    companion object {
        /** Uptime the new version must reach before the update counts
         *  as done. */
        const val CONFIRMED_UPTIME_S = 15L
    }
}
