package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RmDone

/**
 * Extends a device's access by a caller-given duration code; the only device op that sends one.
 */
internal suspend fun rmDeviceExtend(client: NplClient, fp: ByteArray, dur: Int): RmDone = client.rmDevice(
    NplSpec.RM_EXTEND, fp, dur
)
