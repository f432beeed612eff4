package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RmDone

/**
 * Lifts the blocks on devices blocked earlier. It takes no fingerprint; eight zero bytes fill that argument.
 */
internal suspend fun rmDeviceUnblockOld(client: NplClient): RmDone = client.rmDevice(NplSpec.RM_UNBLOCK_OLD, ByteArray(8), 0)
