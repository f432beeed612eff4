/*
 * Progress report for one job, carrying its phase, sheet and page counts, hold code and message.
 */
package com.calvetor.np2900w.core

data class NplJobEvent(
    val jobId: Long,
    val phase: Int,
    val sheetsOut: Int,
    val pages: Int,
    /** Hold reason code. */
    val hold: Int,
    val message: String,
)
