package com.calvetor.np2900w.office

/**
 * A one-way switch that asks a pending office job to stop.
 */
class CancelFlag {
    /**
     * Volatile so a cancel from another thread is seen by the job thread without locking.
     */
    @Volatile
    private var cancelled = false

    val isCancelled: Boolean get() = cancelled

    /**
     * One-way: nothing resets the flag, so a new job needs a new instance.
     */
    fun cancel() { cancelled = true }
}
