package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.NplClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one NPL operation; if it fails, re-probes the board, ignoring any failure of that re-probe.
 */
suspend fun Driver.runOne(op: suspend (NplClient) -> Unit) {
    // The op's own failure is swallowed too; only a refresh attempt follows.
    runCatching { op(npl) }.onFailure {
        if (it is CancellationException) throw it
        runCatching { refresh() }
    }
}
