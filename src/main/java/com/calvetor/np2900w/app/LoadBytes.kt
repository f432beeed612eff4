package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.FwManifest
import com.calvetor.np2900w.core.FwPhase

/**
 * Loads the firmware file (see [FwManager.loadFile]), reporting the
 * download progress.
 */
private suspend fun loadBytes(m: FwManifest): ByteArray =
    FwManager.loadFile(m) { pct -> FwManager.store.step(FwPhase.Downloading, pct) }
