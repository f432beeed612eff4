package com.calvetor.np2900w.app

import kotlinx.coroutines.delay

/** Checks for a release silently every four hours, without end. */
private suspend fun periodicCheck() {
    while (true) {
        FwManager.check(nag = false)
        // 14,400,000 ms is 4 h, counted after each check ends.
        delay(14_400_000L)
    }
}
