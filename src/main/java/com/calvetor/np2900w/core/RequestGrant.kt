package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

/** Requests the job grant for the given ticket and page count. */
internal suspend fun PrintJob.requestGrant(
    client: NplClient,
    ticket: Ref.LongRef,
    pages: Int,
): NplGrant = client.requestJob(ticket.element, pages, jobName, userName)
