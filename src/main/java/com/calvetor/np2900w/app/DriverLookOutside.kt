package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.RemotePrinter

/**
 * Asks the remote side for a look at [printer]; any failure is ignored.
 */
suspend fun Driver.lookOutside(printer: RemotePrinter) {
    // Nothing is returned, so callers cannot tell whether the look succeeded.
    runCatching { remote.look(printer) }
}
