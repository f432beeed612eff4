package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.FwManifest
import com.calvetor.np2900w.core.Log

import java.util.concurrent.CancellationException

/**
 * Fetches and verifies the update file in advance, without writing it to
 * the printer. A failure is only recorded and logged.
 */
private suspend fun prefetch(m: FwManifest) {
    // The finally block also runs on cancellation, so the prefetching flag is always cleared and
    // the forced state always re-applied.
    try {
        val bytes = FwManager.loadFile(m) { /* silent */ }
        // Mark the file ready only if the current manifest still names
        // exactly this version.
        FwManager.manifest()?.let {
            // A newer manifest may have arrived during the fetch.
            if (it.version == m.version)
                FwManager.fileReady = m.version
        }
        Log.info("firmware: ${m.file} fetched and verified in advance " +
            "(${bytes.size} B)")
    } catch (e: CancellationException) {
        throw e                 // never swallow cooperative cancellation
    } catch (e: Exception) {
        // On failure fileReady is left unchanged.
        FwManager.prefetchFailed = m.version
        Log.warn("firmware: ${m.version} could not be fetched in advance " +
            "(${e.message}) - not required until the release can be had")
    } finally {
        FwManager.prefetching = false
        FwManager.applyForce()
        FwManager.forceChanged()
    }
}
