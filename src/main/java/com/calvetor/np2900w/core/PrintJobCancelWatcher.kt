/*
 * Waits for the job's cancel signal, then cancels the entire supplied scope with the message
 * "canceled".
 */
package com.calvetor.np2900w.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class PrintJobCancelWatcher(
    private val job: PrintJob,
    private val scope: CoroutineScope,
) {
    suspend fun run() {
        job.cancelSignal.await()
        scope.cancel("canceled")
    }
}
