package com.calvetor.np2900w.app

/** Refreshes the printer state right away; any failure is ignored. */
private suspend fun refreshNow() {
    try {
        // Catches Throwable, so errors as well as exceptions end here.
        Driver.refresh(settling = true)
    } catch (e: Throwable) {
        // Ignored: the refresh is best-effort
    }
}
