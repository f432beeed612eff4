package com.calvetor.np2900w.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.calvetor.np2900w.core.RmInfo
import kotlinx.coroutines.delay

// Asks once with the flag set, waits, then asks again with the default.
internal suspend fun remoteOfficeCardPoll(
    serial: String,
    asking: MutableState<Boolean>,
    info: MutableState<RmInfo?>,
    at: MutableLongState,
    error: MutableState<String>,
) {
    // The first ask passes true for the flag explicitly.
    remoteOfficeCardAsk(serial, asking, info, at, error, true)
    // Waits 1.5 seconds; cancelling here skips the second ask.
    delay(1_500)
    // Shares the same state holders, with the flag left at its default.
    remoteOfficeCardAsk(serial, asking, info, at, error)
}
