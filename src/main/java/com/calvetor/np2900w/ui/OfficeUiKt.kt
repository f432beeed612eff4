package com.calvetor.np2900w.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone
import com.calvetor.np2900w.core.RmInfo

/**
 * Closes the device box, then dispatches an extend for entry bs with value i; the first argument
 * is the action label.
 */
private fun deviceBoxExtend(
    function: (String, suspend (NplClient) -> RmDone) -> Unit,
    state: MutableState<Boolean>,
    bs: ByteArray,
    i: Int,
) {
    // Switched off before dispatch, so the box is already closed while the action runs.
    setDeviceBoxOn(state, false)
    function("extend", deviceBoxExtendAction(bs, i))
}

private fun deviceBoxIsOn(state: MutableState<Boolean>): Boolean = state.value

private fun setDeviceBoxOn(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
}

private fun deviceBoxConfirmRemove(
    context: Context,
    s: String,
    function: (String, suspend (NplClient) -> RmDone) -> Unit,
    bs: ByteArray,
) {
    // Removal is dispatched only from the lambda handed to confirm, never directly.
    confirm(
        context,
        L10n.t("remote.remove"),
        L10n.f("remote.confirm.remove", s),
        L10n.t("remote.remove"),
    ) {
        deviceBoxRemove(function, bs)
    }
}

private fun deviceBoxRemove(
    function: (String, suspend (NplClient) -> RmDone) -> Unit,
    bs: ByteArray,
) {
    function("remove", deviceBoxRemoveAction(bs))
}

private fun deviceBoxUnblock(
    function: (String, suspend (NplClient) -> RmDone) -> Unit,
    bs: ByteArray,
) {
    function("unblock", deviceBoxUnblockAction(bs))
}

private fun deviceBoxConfirmBlock(
    context: Context,
    info: RmInfo,
    s: String,
    function: (String, suspend (NplClient) -> RmDone) -> Unit,
    bs: ByteArray,
) {
    confirm(
        context,
        L10n.t("remote.block"),
        L10n.f(if (info.canUnblock) "remote.confirm.block2" else "remote.confirm.block", s),
        L10n.t("remote.block"),
    ) {
        deviceBoxBlock(function, bs)
    }
}

private fun deviceBoxBlock(
    function: (String, suspend (NplClient) -> RmDone) -> Unit,
    bs: ByteArray,
) {
    function("block", deviceBoxBlockAction(bs))
}

// Support id in groups of four, the blocked-device note, and an unblock link when old blocks can be lifted.
@Composable
private fun Footer(info: RmInfo, function: (String, suspend (NplClient) -> RmDone) -> Unit) {
    // Groups the id in fours, e.g. "ABCDEFGHIJ" becomes "ABCD-EFGH-IJ"; the last group may be
    // shorter.
    val s = info.id.chunked(4).joinToString("-")
    // Empty when blocked is zero or less, which also drops the separator below.
    val s2 = if (info.blocked > 0) L10n.f(if (info.canUnblock) "remote.blocked.old" else "remote.blocked.n", info.blocked) else ""
    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        SelectionContainer(Modifier.weight(1f)) {
            BasicText(
                L10n.f("remote.support", s) + (if (s2.isNotEmpty()) "  ·  $s2" else ""),
                style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
            )
        }
        // Requires both conditions, matching the "remote.blocked.old" note shown beside it.
        if (info.canUnblock && info.blocked > 0) {
            BasicText(
                L10n.t("remote.unblock"),
                Modifier.padding(start = 8.dp).clickable { function("unblock old", footerUnblockOldAction()) },
                style = TextStyle(color = Mtc.purple, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
