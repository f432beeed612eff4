package com.calvetor.np2900w.core

internal class PrintJobPrint3(private val nl: NplLink) {
    suspend fun run() {
        // Any failure during authentication propagates to the caller.
        nl.client.auth()
    }
}
