package com.calvetor.np2900w.core

/**
 * The grade a printer's link carries right now, smoothed so one lucky or unlucky probe
 * cannot move it.
 */
class LinkGrade {
    /** The grade: a worse one is only taken once it has held for [WORSE_AFTER_MS]. */
    var grade: HealthGrade = HealthGrade.Unknown
        private set

    /** The round trip behind the grade - the median of the last [SAMPLES]. */
    var ms: Double? = null
        private set

    /** True while a job owns the board: the probe waits its turn, and that turn is never
     *  the link's quality. */
    var busy: Boolean = false
        private set

    /** When the printer last answered a probe, in ms - the liveness clock. */
    var lastAnswer: Long = 0L
        private set

    /**
     * 0 means no worse grade is pending.
     */
    private var worseSince = 0L
    private val clean = ArrayList<Double>()

    /** Fold in one grade reading. Busy answers count for liveness only. */
    fun answered(now: Long, rtt: Double, isBusy: Boolean) {
        lastAnswer = now
        busy = isBusy
        if (isBusy) {
            // A job in flight proves liveness, never link quality.
            worseSince = 0
            return
        }
        val reading = RemoteHealth.of(rtt)
        // Nothing is smoothed until a first grade exists. A higher ordinal counts as worse here,
        // and an equal reading goes through the median too.
        if (grade != HealthGrade.Unknown && reading.ordinal >= grade.ordinal) {
            // A worse answer alone does not move the rating: the median of the recent
            // samples decides, and it must stay worse for a while.
            clean.add(rtt)
            if (clean.size > SAMPLES) clean.removeAt(0)
            // Never null: clean has just been given at least one sample.
            val med = RemoteHealth.median(clean)!!
            val graded = RemoteHealth.of(med)
            if (graded.ordinal > grade.ordinal) {
                if (worseSince == 0L) worseSince = now
                // A worse grade must hold before it is shown.
                if (now - worseSince < WORSE_AFTER_MS) return
                this.grade = graded
            }
            // A median no worse than the shown grade cancels a pending worsening.
            worseSince = 0
            ms = med
        } else {
            // A better answer starts the window over: worsening must be continuous.
            clean.clear()
            clean.add(rtt)
            this.grade = reading
            ms = rtt
            worseSince = 0
        }
    }

    /** Is the printer reachable at [now]? [jobHeard] is when its last job last moved. After
     *  [LOST_AFTER_MS] silent it is not; a printer never heard at all is not alive either. */
    fun alive(now: Long, jobHeard: Long): Boolean {
        val latest = maxOf(lastAnswer, jobHeard)
        // 0 on both clocks means never heard, not heard at time 0.
        return latest != 0L && now - latest <= LOST_AFTER_MS
    }

    companion object {
        /** Round trips the median is taken over. */
        const val SAMPLES = 5

        /** How long a worse grade must hold before it is shown. */
        const val WORSE_AFTER_MS = 10_000L

        /** How long a printer may stay silent before it counts as lost. */
        const val LOST_AFTER_MS = 30_000L
    }
}
