package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/**
 * Op 3 takes a fingerprint but always sends duration 0.
 */
internal suspend fun rmDeviceOp3(client: NplClient, fp: ByteArray): RmDone = client.rmDevice(3, fp, 0)
