package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.RemotePrinter

/**
 * Errors and suspension come straight from Driver.remote.watch.
 */
suspend fun watchPrinter(rp: RemotePrinter) {
    Driver.remote.watch(rp)
}
