package com.calvetor.np2900w.core

/** Sends the hello with this job's client name. */
internal suspend fun PrintJob.hello(link: NplLink): NplHello =
    link.client.hello(clientName)
