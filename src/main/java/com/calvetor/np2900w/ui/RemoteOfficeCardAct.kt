package com.calvetor.np2900w.ui

import com.calvetor.np2900w.app.Driver

/** Composition seam: refreshes the driver after a remote-office card action. */
internal suspend fun remoteOfficeCardAct() {
    // Nothing here catches a failure, so any exception from refresh reaches the caller.
    Driver.refresh()
}
