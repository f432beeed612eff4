/*
 * Holds the UI state of one share session: duration, stage, link, expiry, clock and join details.
 * Most fields are Compose snapshot state, so edits recompose their readers; self and code4 are
 * plain fields, so changing them alone does not.
 */
package com.calvetor.np2900w.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calvetor.np2900w.core.NplSpec

/** State of a share in progress. */
class ShareState {
    var self = false
    var dur by mutableIntStateOf(NplSpec.DUR_15M)
    var stage by mutableStateOf(Stage.Choose)
    var link by mutableStateOf("")
    var code4 = byteArrayOf()
    var until by mutableLongStateOf(0L)
    var now by mutableLongStateOf(System.currentTimeMillis())
    var message by mutableStateOf("")
    var joined by mutableStateOf("")
    var joinedFor by mutableStateOf("")

    enum class Stage { Choose, Making, Shown, Expired, Joined }
}
