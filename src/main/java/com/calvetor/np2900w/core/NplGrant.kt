package com.calvetor.np2900w.core

// ---- server → host ----------------------------------------------------
/** Admission decision for the `source` session. */
sealed class NplGrant {
    /** Print permission for the job [jobId]. */
    data class Ok(val jobId: Long) : NplGrant()
    /** Held in the queue at [position]; ask again after [retryMs]. */
    data class Wait(val ticket: Long, val position: Int, val retryMs: Int) : NplGrant()
    /** Declined, with a code and a human-readable message. */
    data class No(val code: Int, val message: String) : NplGrant()
}
