package com.calvetor.np2900w.core

/**
 * What is happening to one job right now.
 */
data class JobProgress(
    val phase: String,
    val page: Int,
    val pages: Int,
    val wireBytes: Long,
    val message: String? = null,
    val printed: Int = 0,
    /** Hold code; values 2..5 map to a hold state key. */
    val hold: Int = 0,
    val lineKey: String? = null,
    val boardId: Long = 0L,
) {
    /** The hold's state key while held, else the observed line key. */
    val stateKey: String? get() =
        when {
            // Any other hold code, the default 0 included, falls back to lineKey, which may be
            // null.
            hold in 2..5 -> PrintJob.holdKey(hold)
            else -> lineKey
        }
}
