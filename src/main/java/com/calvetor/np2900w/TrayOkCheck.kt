/*
 * Calls Driver.trayOk with sn and catches every Throwable, so a tray failure never reaches the
 * suspending caller.
 */
package com.calvetor.np2900w

import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.Log

internal suspend fun checkTrayOk(sn: String) {
    try {
        // The result is ignored; only failures are logged
        Driver.trayOk(sn)
    } catch (e: Throwable) {
        Log.warn("tray: ${e.message}")
    }
}
