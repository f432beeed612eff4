/*
 * Closes the activity's sheet only when the update state's gate is Block and the sheet is open;
 * otherwise it does nothing.
 */
package com.calvetor.np2900w

import androidx.compose.runtime.State
import com.calvetor.np2900w.app.AppUpdater
import com.calvetor.np2900w.core.UpdateGate

private suspend fun closeSheetIfUpdateBlocked(
    activity: MainActivity,
    upd: State<AppUpdater.Ui>
) {
    if (
        upd.value.gate == UpdateGate.Block &&
        activity.sheetOpen.value
    ) {
        activity.closeSheet()
    }
}
