package com.calvetor.np2900w.app

/**
 * Refreshes the printer state, ignoring any failure, then re-applies the
 * forced-update state and announces the change.
 */
private suspend fun refreshAndApply() {
    // A failed refresh still leads on to the force steps.
    runCatching { Driver.refresh() }
    FwManager.applyForce()
    FwManager.forceChanged()
}
