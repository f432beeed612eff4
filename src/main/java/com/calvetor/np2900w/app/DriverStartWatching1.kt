package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.RemoteBook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun CoroutineScope.startWatchingLoop() {
    var job: Job? = null
    var watchKey = ""
    try {
        while (isActive) {
            // A failed refresh is ignored; watching goes on.
            runCatching { Driver.refresh() }
            // Outside cloud-only mode nothing is watched.
            val printer = if (Driver.cloudOnly()) {
                RemoteBook.bySerial(Driver.settings.printerSerial)
            } else {
                null
            }
            if (printer == null) {
                job?.cancel()
                job = null
                watchKey = ""
            } else if (job == null || !job.isActive || watchKey != printer.id) {
                job?.cancel()
                watchKey = printer.id
                job = launch { watchPrinter(printer) }
            }
            delay(1_000L)
        }
    } finally {
        // Stops the watcher however the loop exits.
        job?.cancel()
    }
}
