package com.calvetor.np2900w.core

/** Wait for the job to complete, bounded by the silence limit. */
internal suspend fun PrintJob.awaitDone(client: NplClient): NplJobDone =
    client.waitDone(silenceLimitMs)
