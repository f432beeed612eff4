package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/**
 * Mode 1 is reachable only here; rmSetWipe sends 2 or 0.
 */
internal suspend fun rmSetMode1(client: NplClient): RmDone = client.rmSet(1)
