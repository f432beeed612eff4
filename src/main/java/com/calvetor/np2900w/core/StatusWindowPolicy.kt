package com.calvetor.np2900w.core

/**
 * When the job-status window goes away after a print finishes.
 *
 * The driver may close only a window it opened for a job ([driverOwned]);
 * a job failure pins the window ([failurePinned]) until the user leaves it.
 * Once the window is driver-owned, unpinned, no job is active and the status
 * tab is showing, the window closes [HIDE_AFTER_MS] later.
 */
class StatusWindowPolicy {
    private var deadline: Long? = null
    var driverOwned = false
        private set   // the open window is one the driver opened -- and the only one it may close
    var failurePinned = false
        private set   // a job failure wants the user to see it before it goes

    /** Seconds the window has left at [now], or null at rest. */
    fun secondsLeft(now: Long): Int? =
        deadline?.let { ((it - now + 999) / 1000).toInt().coerceAtLeast(0) }

    /**
     * A job started. A window already [WindowPlace.Shown] stays the user's;
     * otherwise the driver owns it.
     */
    fun jobStarted(place: WindowPlace) {
        deadline = null
        // A window the user already had open at job start does not become driver-owned.
        if (place == WindowPlace.Shown) return
        driverOwned = true
    }

    /** The job the window was holding failed: pin it, start no countdown. */
    fun jobFailed() {
        deadline = null
        // Only userLeft clears the pin; userTouched leaves it set.
        failurePinned = true
    }

    /** The user acted in the window. The driver no longer owns it. */
    fun userTouched() {
        driverOwned = false
        deadline = null
    }

    /** The user left the window: ownership and the failure pin end. */
    fun userLeft() {
        driverOwned = false
        failurePinned = false
        deadline = null
    }

    /**
     * Advance the hold one poll. Returns Close only once the countdown has run
     * out *and* every condition still holds at this instant; any of them
     * failing stops the countdown. A window the driver does not own is never
     * closed, and leaving the window is where that ownership ends.
     */
    fun tick(now: Long, place: WindowPlace, jobsActive: Boolean, onStatusTab: Boolean): WindowAction {
        if (place != WindowPlace.Shown) {
            // The window vanishing ends both ownership and the failure pin.
            if (driverOwned || failurePinned) userLeft()   // the window is gone: the user left it
            return WindowAction.None      // no window to close
        }
        // Any unmet condition drops the countdown, so it restarts from a full HIDE_AFTER_MS once
        // all hold again.
        if (!driverOwned || failurePinned || jobsActive || !onStatusTab) {
            deadline = null
            return WindowAction.None
        }
        val dl = deadline
        // The first qualifying poll only arms the deadline; closing needs a later poll.
        if (dl == null) {
            deadline = now + HIDE_AFTER_MS
            return WindowAction.None
        }
        if (now < dl) return WindowAction.None
        // Closing gives up ownership, so later ticks cannot close again until a new job starts.
        driverOwned = false
        deadline = null
        return WindowAction.Close
    }

    companion object {
        const val HIDE_AFTER_MS = 2000L
    }
}
