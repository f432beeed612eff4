package com.calvetor.np2900w.core

import kotlinx.coroutines.delay

internal class PrintJobPrint4(private val grant: NplGrant) {
    suspend fun run() {
        // Only valid for Wait grants; e.g. retryMs 9000 waits 5000 ms.
        val waitMs = (grant as NplGrant.Wait).retryMs.coerceIn(250L, 5000L)
        delay(waitMs)
    }
}
