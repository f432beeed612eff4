package com.calvetor.np2900w.ui

/** One row of the printer's queue listing, ready to show. */
data class QueueLine(
    /** Display position in the printer's list. */
    val n: Int,
    /** Owner label. */
    val who: String,
    /** The job name. */
    val name: String,
    val pages: Long,
    /** State tag shown beside the job. */
    val tag: String,
    val mine: Boolean,
    /** Id used to cancel the job, or null when there is none. */
    val cancelId: String?,
    /** A cancel has already been sent for this job. */
    val canceling: Boolean,
)
