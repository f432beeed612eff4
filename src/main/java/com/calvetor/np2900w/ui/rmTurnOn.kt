package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RmDone

/**
 * Turns remote access on; RM_ON is sent only from here, rmTurnOff sends RM_WIPE or RM_OFF.
 */
internal suspend fun rmTurnOn(client: NplClient): RmDone = client.rmSet(NplSpec.RM_ON)
