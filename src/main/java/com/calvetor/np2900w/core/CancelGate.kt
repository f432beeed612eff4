package com.calvetor.np2900w.core

import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes "this command has completed" and "the user cancelled" race for a single
 * transition rather than for two separate ones.
 *
 * `canCancel` is not a number to read and reason about, it is whether the state
 * is still `RUNNING`; the decision and the transition are the same step.
 */
class CancelGate {
    /**
     * RUNNING is the only state with a way out, so CANCELED and DONE are final.
     */
    private companion object {
        const val RUNNING = 0
        const val CANCELED = 1
        const val DONE = 2
    }

    /**
     * Both cancel and complete swap out of RUNNING on this one value, so exactly one of them can
     * return true.
     */
    private val state = AtomicInteger(RUNNING)

    /** Whether this command may still be cancelled -- i.e. whether it has neither completed nor been cancelled. */
    val canCancel: Boolean get() = state.get() == RUNNING

    /**
     * Records the user's cancellation.
     *
     * @return false when the command has already completed or been cancelled.
     */
    fun cancel(): Boolean = state.compareAndSet(RUNNING, CANCELED)

    /**
     * Records that the command has completed, sealing cancellation off.
     *
     * @return false when the command has already been cancelled or completed.
     */
    fun complete(): Boolean = state.compareAndSet(RUNNING, DONE)

    /** True once the user has cancelled. */
    val canceled: Boolean get() = state.get() == CANCELED
}
