/*
 * Sends an X/Y shift calibration to one printer by serial, then clears the saving flag and reports
 * success or a localized failure reason.
 */
package com.calvetor.np2900w.ui

import androidx.compose.runtime.MutableState
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.PlacementInput
import java.util.concurrent.CancellationException

internal suspend fun saveShiftCalibration(
    printer: BoardInfo,
    p: PlacementInput,
    x: Int,
    y: Int,
    shown: MutableState<Pair<Double, Double>>,
    savingShift: MutableState<Boolean>,
    saved: MutableState<String>,
) {
    val err = try {
        val r = Driver.setOnPrinter(printer.serial) { c -> c.setCal(x, y) }
        if (r.ok) {
            // The displayed shift follows the input only after the printer accepts it.
            shown.value = p.shiftX to p.shiftY
            null
        } else {
            // An empty message falls back to the code, so code 5 without text reports "5".
            r.message.ifEmpty { r.code.toString() }
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled save leaves savingShift and saved untouched.
        throw e
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }
    savingShift.value = false
    saved.value =
        if (err == null) L10n.t("settings.saved")
        else L10n.f("settings.cal.failed", err)
}
