/*
 * Resumes this job by id and token through the link's client, returning the duplex event.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobWaitBetweenBack(nl: Ref.ObjectRef<NplLink>, job: PrintJob, token: Long): NplDupEvent {
    return nl.element.client.resume(job.id, token)
}
