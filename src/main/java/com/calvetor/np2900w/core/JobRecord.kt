/*
 * Holds the live, thread-shared state of one print job and settles it when the job ends. Readers
 * poll the volatile fields while another thread writes them. apply folds a JobResult into the
 * final state, a UI message key, a 1-based reprint list and the finish time.
 */
package com.calvetor.np2900w.core

import kotlin.random.Random

/**
 * UI-facing mirror of a submitted job.
 *
 * State runs queued -> sending -> printed/failed/canceled. The tag is a
 * random job tag drawn when the record is created.
 */
class JobRecord(
    val id: String,
    val name: String,
    val created: Long = System.currentTimeMillis()
) {
    /**
     * Each field is volatile on its own and apply writes them one after another, so a reader
     * between writes can see old and new values mixed.
     */
    @Volatile var state: JobState = JobState.Queued
    @Volatile var pages: Int = 0
    @Volatile var pagesSent: Int = 0
    @Volatile var pagesPrinted: Int = 0
    @Volatile var wireBytes: Long = 0
    @Volatile var messageKey: String = ""      // localized message key for the UI
    @Volatile var message: String = ""         // last raw message (device text/error)
    @Volatile var attempts: Int = 0
    @Volatile var finished: Long? = null
    @Volatile var doc: JobDoc? = null
    // Serial of the printer the job was submitted for.
    @Volatile var printerSerial: String = ""
    /**
     * Drawn once per record at construction; see newTag for its range.
     */
    @Volatile var tag: Long = newTag()
    @Volatile var boardId: Long = 0
    @Volatile var stateKey: String = ""
    // Imported job, not submitted from here.
    @Volatile var remote: Boolean = false
    // Duplex: true while the job runs under the on-printer flip; cleared when a
    // result is applied.
    @Volatile var flipping: Boolean = false

    // Duplex reprint plan: 1-based PDF pages to reprint after a partially
    // printed duplex job is stopped. Null when nothing is recoverable.
    @Volatile var reprint: List<Int>? = null

    val isTerminal: Boolean
        get() = state == JobState.Printed || state == JobState.Failed || state == JobState.Canceled

    /** Retry needs a failed or canceled job whose spool file survived. */
    val canRetry: Boolean
        get() {
            val failedish = state == JobState.Failed || state == JobState.Canceled
            // A null doc gives false, so a record without a spool document never offers retry.
            return failedish && doc?.exists() == true
        }

    fun apply(res: JobResult) {
        pagesPrinted = res.pagesPrinted
        wireBytes = res.wireBytes
        message = res.message
        // Refused, Busy, Unreachable, PartiallyPrinted and Failed all become JobState.Failed; only
        // messageKey tells them apart.
        state = when (res.outcome) {
            JobOutcome.Printed -> JobState.Printed
            JobOutcome.Canceled -> JobState.Canceled
            else -> JobState.Failed
        }
        // Outcome -> localized message key (mapping done by the UI).
        messageKey = when (res.outcome) {
            JobOutcome.Printed -> "job.printed"
            JobOutcome.Canceled -> "job.canceled"
            JobOutcome.PartiallyPrinted ->
                // Every sent page reported printed -> "damaged"; otherwise "partial".
                if (res.pagesSent > 0 && res.pagesPrinted >= res.pagesSent) "job.damaged" else "job.partial"
            JobOutcome.Refused -> "job.refused"
            JobOutcome.Busy -> "job.busytimeout"
            JobOutcome.Failed -> "job.failed"
            JobOutcome.Unreachable -> "job.unreachable"
        }
        // The in-job flip is over either way — clear the flip progress label
        // so the terminal state shows alone.
        flipping = false
        // An empty plan counts as no plan, so reprint ends up null.
        val plan = res.reprint?.takeIf { it.isNotEmpty() }
        val doc2 = doc
        reprint = plan?.let { phys ->
            // Plan entries are physical slot indices; doc.pages maps each to its
            // source page. Both are 0-based — show the operator 1-based PDF pages.
            val srcs = doc2?.pages
            // With phys [3] and doc.pages [0,2,4,6] this yields 7; if doc is null or the index is
            // out of range, it falls back to 3+1=4.
            phys.map { i -> (srcs?.getOrNull(i) ?: i) + 1 }
        }
        // A planned duplex reprint supersedes any other short note.
        if (reprint != null) {
            // This runs after the outcome key is set, so it overrides it.
            messageKey = "job.duplex.reprint"
        } else if (res.trayGate && (res.outcome == JobOutcome.Failed || res.outcome == JobOutcome.PartiallyPrinted)) {
            // The duplex flip was held for lack of paper: ask to load paper.
            messageKey = "job.duplex.gate"
        }
        finished = System.currentTimeMillis()
    }

    companion object {
        /**
         * The upper bound is exclusive, so the tag is always between 1 and 2^32-1.
         */
        fun newTag(): Long = Random.nextLong(1L, 0x1_0000_0000L)
    }
}
