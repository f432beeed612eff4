/*
 * Waits for a duplex event belonging to this job whose state is exactly 0x04, passing the job's
 * silence limit.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobWaitBetweenWaitDup(job: PrintJob, c: Ref.ObjectRef<NplClient>): NplDupEvent {
    return c.element.waitDup(
        { e: NplDupEvent? ->
            e != null
                && e.jobId == job.id
                && e.state == 0x04
        }, {
            // This callback ignores both arguments and returns goFlip as read at each call, so a
            // flag set elsewhere is seen.
            _, _ ->
            job.goFlip.get()
        }, job.silenceLimitMs
    )
}
