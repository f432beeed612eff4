/*
 * Waits for a duplex event of this job at state 0x03 or above, passing the silence limit.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobWaitBetweenDone(c: Ref.ObjectRef<NplClient>, job: PrintJob): NplDupEvent {
    // Unlike printJobWaitBetweenWaitDup, the second callback always returns false, so goFlip plays
    // no part here.
    return c.element.waitDup(
        { e: NplDupEvent? ->
            e != null
                && e.jobId == job.id
                && e.state >= 0x03
        }, { _, _ ->
            false
        }, job.silenceLimitMs
    )
}
