/*
 * Runs a block in a scope while a launched watcher cancels that scope if the job's cancel signal
 * arrives.
 */
package com.calvetor.np2900w.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintJobCancellable(
    private val block: suspend CoroutineScope.() -> Any?,
    private val job: PrintJob,
) {
    suspend fun run(scope: CoroutineScope): Any? {
        val watcher = scope.launch { PrintJobCancelWatcher(job, scope).run() }
        try {
            return scope.block()
        } finally {
            // Stops the watcher however the block ends, so a later cancel signal can no longer
            // cancel the scope.
            watcher.cancel()
        }
    }
}
