package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RmDone

/**
 * Blocks the device with this fingerprint; the duration is not used and is always sent as 0.
 */
internal suspend fun rmDeviceBlock(client: NplClient, fp: ByteArray): RmDone = client.rmDevice(NplSpec.RM_BLOCK, fp, 0)
