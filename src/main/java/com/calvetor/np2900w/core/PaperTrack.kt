/*
 * Turns printer readings into a two-phase paper animation: a sheet being fed in (inside, timed
 * from feedAt) and a sheet easing out (timed from outAt). read() records each reading and credits
 * newly printed sheets to a capped owed count. at() is called for each frame and returns the scene
 * for that instant. Both run step(), which ships one owed sheet when the path is clear and starts
 * a new feed when nothing is owed. Both methods are synchronized because they share all of this
 * state.
 */
package com.calvetor.np2900w.core

import kotlin.math.max
import kotlin.math.min

/**
 * The printer reports sheets already printed (sheetsOut); each earned sheet eases out over
 * OUT_SECONDS and the next is fed only after a short pause, so slow ticks ship one sheet at
 * a time.
 */
class PaperTrack {
    companion object {
        const val FEED_SECONDS = 1.2
        const val OUT_SECONDS = 2.6
        const val NEXT_AFTER = 0.4
        const val INSIDE_SECONDS = NEXT_AFTER
        const val EXIT_SECONDS = FEED_SECONDS
        const val MAX_OWED = 2
    }

    private var r: PaperReading = PaperReading.NONE
    private var inside = false
    private var feedAt = 0.0
    private var outAt: Double? = null
    private var seen = 0L
    private var owed = 0
    private var job: String? = null

    @Synchronized
    fun read(r: PaperReading, now: Double) {
        if (job != null && r.job == job) {
            if (r.sheetsOut > seen) {
                // Sheets printed since the last tick. Slow ticks are eased over time before the
                // next feed, catching up smoothly instead of stuttering.
                owed = min(MAX_OWED.toLong(), owed + (r.sheetsOut - seen)).toInt()
                seen = r.sheetsOut
            }
        } else {
            // New job: the counter restarts, so re-sync, drop every anticipation, and only
            // animate sheets from here. Sheets printed before we were watching get
            // cancelled, not replayed; a queued exit still plays out since it's visible on
            // screen.
            job = r.job
            seen = r.sheetsOut
            inside = false
            owed = 0
        }
        // A fault in this set drops a half-fed sheet at once, but owed and an exit already playing
        // are kept.
        if (r.fault in setOf(
                MachineFault.Jam, MachineFault.Paper, MachineFault.Door,
                MachineFault.Toner, MachineFault.Service, MachineFault.NoPath, MachineFault.NoModel
            )
        ) {
            inside = false
        }
        this.r = r
        step(now)
    }

    @Synchronized
    fun at(now: Double): PaperScene {
        step(now)
        // enter is a 0..1 fraction: a sheet fed at 10.0 and read at 10.6 gives 0.6 / 1.2 = 0.5.
        // exit is elapsed seconds instead, and becomes null once OUT_SECONDS have passed.
        val enter = if (inside && (now - feedAt) < FEED_SECONDS)
            max(0.0, now - feedAt) / FEED_SECONDS else null
        val exit = outAt?.let { if ((now - it) < OUT_SECONDS) max(0.0, now - it) else null }
        return PaperScene(enter, exit, r.fault == MachineFault.Jam, r.fault == MachineFault.Paper)
    }

    private fun step(now: Double) {
        // Ship the next queued sheet only when the exit path is clear (the previous has
        // left) and the deck is closed again (the feeder has pulled back), so two sheets
        // are never in the belt at once however fast they were earned. Earning is capped
        // at MAX_OWED upstream, so the backlog never grows without bound.
        val clear = outAt?.let { now >= it + EXIT_SECONDS } ?: true
        // A sheet fed at 10.0 can ship no earlier than 11.6, which is 1.2 seconds of feed plus 0.4
        // seconds inside.
        val settled = !inside || now >= (feedAt + FEED_SECONDS + INSIDE_SECONDS)
        if (owed > 0 && clear && settled) {
            owed -= 1
            inside = false
            outAt = now
        }
        // Begin the next anticipation only when nothing is owed and INSIDE_SECONDS have
        // passed since the last exit started, and only while the job still has sheets
        // left. Never while the printer is failed: a fault stops new feeds.
        val may = r.fault in setOf(MachineFault.None, MachineFault.Resuming, MachineFault.Warmup)
        if (!inside && owed == 0 && r.running && may && r.job.isNotEmpty() &&
            (r.sheets == 0L || seen < r.sheets) && (outAt?.let { now >= it + INSIDE_SECONDS } ?: true)
        ) {
            inside = true
            feedAt = now
        }
    }
}
