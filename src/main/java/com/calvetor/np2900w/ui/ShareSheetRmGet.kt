package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient

/** Composition seam: fetches the remote-office info and status from [client]. */
internal suspend fun shareSheetRmGet(client: NplClient) = client.rmGet()
