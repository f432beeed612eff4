package com.calvetor.np2900w.core

import kotlinx.coroutines.delay

internal class PrintJobPrint8KeepAlive(
    private val job: PrintJob,
    private val client: NplClient,
) {
    suspend fun run() {
        // Runs until canceled; e.g. keepAliveMs 400 ticks every 200 ms, 5000 every 1000 ms.
        while (true) {
            // Tick interval is re-read each round so keepAliveMs changes take effect
            val tickMs = minOf(1000L, maxOf(10L, job.keepAliveMs / 2L))
            delay(tickMs)
            if (PrintJob.now() - client.connection.lastSendMs >= job.keepAliveMs) {
                // Ping errors are swallowed so one failure doesn't end the loop.
                runCatching { client.ping() }
            }
        }
    }
}
