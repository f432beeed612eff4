package com.calvetor.np2900w.core

/**
 * The queue's state transitions that do not touch the printer, so they read as
 * rules rather than as `job.state =` by hand.
 */
object JobRules {
    /** What to do with a job just taken off the queue. */
    enum class Start { Skip, Cancel, NoPrinter, Run }

    /** Cancels a job that has not finished yet; returns false for a terminal one. */
    fun cancelQueued(
        r: JobRecord,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        // A terminal job keeps its outcome and finish time.
        if (r.isTerminal) return false
        r.state = JobState.Canceled
        r.messageKey = "job.canceled"
        // Drops cause text left by an earlier attempt.
        r.message = ""
        r.finished = now
        return true
    }

    /** Whether a job may reach the printer. A job with no printer serial and
     *  no printer available cannot run. */
    fun start(
        r: JobRecord,
        canceled: Boolean,
        current: String,
        hasPrinter: Boolean,
    ): Start =
        when {
            // Order matters: a finished job is skipped even when flagged canceled, and
            // cancellation wins over a missing printer.
            r.isTerminal -> Start.Skip
            canceled -> Start.Cancel
            r.printerSerial.isEmpty() && !hasPrinter -> Start.NoPrinter
            else -> Start.Run
        }
}
