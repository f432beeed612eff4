package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RmDone

/**
 * Turns remote access off: true sends RM_WIPE, which also wipes the device list, and false sends RM_OFF.
 */
internal suspend fun rmTurnOff(client: NplClient, wipe: Boolean): RmDone = client.rmSet(if (wipe) NplSpec.RM_WIPE else NplSpec.RM_OFF)
