package com.calvetor.np2900w.core

/** Queries the printer's current status. */
internal suspend fun statusOf(client: NplClient): String = client.status()
