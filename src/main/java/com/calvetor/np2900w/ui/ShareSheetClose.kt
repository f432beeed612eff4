package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/** Composition seam: cancels the invite hosted on [client]. */
internal suspend fun shareSheetClose(client: NplClient): RmDone = client.rmInviteCancel()
