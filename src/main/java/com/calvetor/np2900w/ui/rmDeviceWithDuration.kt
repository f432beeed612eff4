package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/**
 * Op 1 is the only device op that forwards a caller-given duration.
 */
internal suspend fun rmDeviceWithDuration(client: NplClient, fp: ByteArray, dur: Int): RmDone = client.rmDevice(
    1, fp, dur
)
