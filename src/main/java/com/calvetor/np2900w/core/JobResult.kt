package com.calvetor.np2900w.core

/**
 * Per-job outcome: "sent" and "printed" are different truths — the exit
 * status carries both.
 */
data class JobResult(
    val outcome: JobOutcome,
    val message: String,
    val pagesSent: Int,
    val pagesPrinted: Int,
    val jobId: Long?,
    val wireBytes: Long,
    val elapsedMs: Long,
    /**
     * Duplex reprint plan: physical slot indices to reprint when a partially
     * printed duplex job is stopped. Null when nothing is recoverable.
     */
    val reprint: List<Int>? = null,
    /**
     * No-paper gate: the duplex flip was held because the printer showed no
     * paper, so the UI surfaces "load paper".
     */
    val trayGate: Boolean = false
)
