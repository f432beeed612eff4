package com.calvetor.np2900w.core

/** Begins a page and waits for its grant, bounded by the silence limit. */
internal suspend fun PrintJob.pageGrant(
    client: NplClient,
    page: NplPage,
    no: Int,
): PageGrant =
    client.pageBegin(page, no, silenceLimitMs)
