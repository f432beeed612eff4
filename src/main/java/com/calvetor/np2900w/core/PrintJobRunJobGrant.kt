/*
 * Begins page number no on the current client and returns its grant, passing the job's silence
 * limit.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobRunJobGrant(job: PrintJob, client: Ref.ObjectRef<NplClient>, page: NplPage, no: Int): PageGrant {
    return client.element.pageBegin(page, no, job.silenceLimitMs)
}
