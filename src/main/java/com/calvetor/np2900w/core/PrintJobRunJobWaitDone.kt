/*
 * Waits on the client the reference currently holds for the job-done result, passing the job's
 * silence limit.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobRunJobWaitDone(job: PrintJob, client: Ref.ObjectRef<NplClient>): NplJobDone {
    return client.element.waitDone(job.silenceLimitMs)
}
