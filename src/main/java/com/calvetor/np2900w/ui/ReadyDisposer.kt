/*
 * Releases a sheet's resources when the Compose effect that returned it leaves composition.
 */
package com.calvetor.np2900w.ui

import androidx.compose.runtime.DisposableEffectResult
import com.calvetor.np2900w.core.PrinterDirectory

class ReadyDisposer(
    private val st: SheetState,
    private val watch: PrinterDirectory.Watch,
    private val worker: PreviewWorker,
) : DisposableEffectResult {
    /**
     * Closes the sheet state first, then the directory watch, then stops the worker.
     */
    override fun dispose() {
        st.close()
        watch.close()
        worker.stop()
    }
}
