package com.calvetor.np2900w.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends one page's data on the IO dispatcher. */
internal suspend fun sendPage(client: NplClient, page: NplPage): Long =
    withContext(Dispatchers.IO) { client.sendPageData(page) }
