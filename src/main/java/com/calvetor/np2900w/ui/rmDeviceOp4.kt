package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/**
 * Op 4 takes a fingerprint but always sends duration 0.
 */
internal suspend fun rmDeviceOp4(client: NplClient, fp: ByteArray): RmDone = client.rmDevice(4, fp, 0)
