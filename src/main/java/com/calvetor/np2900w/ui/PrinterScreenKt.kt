@file:JvmName("PrinterScreenKt")

package com.calvetor.np2900w.ui

import androidx.compose.runtime.MutableState
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.NplSetResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Writes the new name to the printer. On success a background refresh runs and the dialog closes,
// otherwise the matching error text is shown in the dialog.
private fun RenameDialog_save(
    confirmed: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    serial: String,
    onClose: () -> Unit,
    name: String,
) {
    if (confirmed) {
        busy.value = true
        // Clears any earlier error so retries don't show stale text.
        error.value = null
        scope.launch {
            val message: String? =
                try {
                    val result: NplSetResult = Driver.setOnPrinter(serial) { npl -> npl.setName(name) }
                    if (result.ok) {
                        null
                    } else if (result.code == 1) {
                        L10n.t("printer.rename.direct")
                    } else if (result.code == 2) {
                        L10n.t("printer.rename.bad")
                    } else {
                        L10n.f("printer.rename.failed", result.message)
                    }
                } catch (unsupported: UnsupportedOperationException) {
                    L10n.t("printer.rename.old")
                } catch (t: CancellationException) {
                    throw t
                } catch (e: Exception) {
                    Log.warn("rename $serial: ${e.message}")
                    L10n.t("printer.rename.offline")
                }
            // Busy is cleared on both outcomes, so the dialog can be dismissed again after an
            // error.
            busy.value = false
            if (message == null) {
                Driver.io {
                    runBlocking { Driver.refresh() }
                }
                onClose()
            } else {
                error.value = message
            }
        }
    }
}

// Dismissing the dialog is ignored while a save is running.
private fun dismissUnlessBusy(onClose: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) {
        onClose()
    }
}
