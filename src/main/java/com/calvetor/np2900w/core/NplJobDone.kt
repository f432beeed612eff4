package com.calvetor.np2900w.core

/** Terminal state of a job. */
data class NplJobDone(
    val jobId: Long,
    val outcome: Int,
    val sheetsOut: Int,
    val end: String,
    val message: String,
)
