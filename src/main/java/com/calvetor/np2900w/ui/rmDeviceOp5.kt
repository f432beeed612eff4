package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone

/**
 * Op 5 takes no fingerprint; eight zero bytes fill that argument.
 */
internal suspend fun rmDeviceOp5(client: NplClient): RmDone = client.rmDevice(5, ByteArray(8), 0)
