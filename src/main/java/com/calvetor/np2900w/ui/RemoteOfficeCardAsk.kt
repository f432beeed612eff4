package com.calvetor.np2900w.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.calvetor.np2900w.core.RmInfo

/** Composition seam: asks for the remote-office info of [serial] with the ask's default options. */
internal suspend fun remoteOfficeCardAsk(
    serial: String,
    asking: MutableState<Boolean>,
    info: MutableState<RmInfo?>,
    at: MutableLongState,
    error: MutableState<String?>,
) {
    // State holders are passed by reference, so any writes made by the ask reach the caller's
    // composition.
    RemoteOfficeCardAsk(serial, asking, info, at, error)
}
