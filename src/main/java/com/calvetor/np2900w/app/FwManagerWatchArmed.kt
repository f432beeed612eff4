package com.calvetor.np2900w.app

import kotlinx.coroutines.delay

/**
 * While [FwManager.armed] is set, refresh the printer state every three
 * seconds, even with no job flowing.
 */
internal suspend fun watchArmed() {
    // A failed refresh is swallowed so polling continues while armed.
    while (FwManager.armed.isNotEmpty()) {
        delay(3000L)
        runCatching {
            Driver.refresh()
        }
    }
}
