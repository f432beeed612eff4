package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient

/** Composition seam: requests an invite on [client] with the duration chosen in [st]. */
internal suspend fun shareSheetMake(st: ShareState, client: NplClient) = client.rmInvite(st.dur)
