package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/**
 * True sends 2 and false sends 0, never mode 1.
 */
internal suspend fun rmSetWipe(client: NplClient, wipe: Boolean): RmDone = client.rmSet(if (wipe) 2 else 0)
