package com.calvetor.np2900w.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun ShareSheet(info: BoardInfo, self: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so self is read only on the first composition.
    val state = remember { ShareState().apply { this.self = self } }
    // While the code is shown and not yet expired, poll the board's remote list and look for a
    // join made with this share's code; errors are ignored and the next poll tries again.
    LaunchedEffect(state.stage) {
        while (state.stage == ShareState.Stage.Shown) {
            state.now = System.currentTimeMillis()
            // Expiry is checked before each poll, so no board call is made once the deadline has
            // passed.
            if (state.now >= state.until) { state.stage = ShareState.Stage.Expired; break }
            runCatching {
                val (s) = Driver.office(info.serial) { it.rmList() }
                // The join is matched by the 4-byte code of this share.
                val join = s?.lastJoins?.find { it.code4.contentEquals(state.code4) }
                if (s != null && join != null) {
                    // A joiner whose device is not listed or has an empty name is shown with the
                    // generic other label.
                    val joinerName = s.devices.find { it.fp.contentEquals(join.fp) }?.name?.ifEmpty { null }
                        ?: L10n.t("remote.kind.other")
                    state.joined = joinerName
                    state.joinedFor = RemoteText.until(join.until, s.now)
                    state.stage = ShareState.Stage.Joined
                }
            }
            delay(1_500)
        }
    }
    // Drive the countdown while not yet expired.
    LaunchedEffect(state.stage) {
        while (state.stage == ShareState.Stage.Shown) {
            state.now = System.currentTimeMillis()
            delay(250)
        }
    }
    // Dismissing while the code is still shown ends the share on the board in the background;
    // the caller is notified through onClose in every case.
    val onDismiss: () -> Unit = remember(state, info, onClose) {
        {
            if (state.stage == ShareState.Stage.Shown) {
                // Runs on Driver.scope rather than the composition's scope, so the call is not
                // cancelled when the dialog leaves composition.
                Driver.scope.launch { runCatching { Driver.office(info.serial) { it.rmDone() } } }
            }
            onClose()
        }
    }
    Dialog(onDismissRequest = onDismiss) { ShareSheetContent(info, state, scope, onClose) }
}
