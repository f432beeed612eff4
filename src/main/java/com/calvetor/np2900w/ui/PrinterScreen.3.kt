package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.FwUi
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.MachineState

import java.text.Normalizer

// Part of the PrinterScreen file: the printer specification card content,
// the rename button and the rename dialog.
// Members used here and declared in other parts:
//   @Composable fun PrinterRows(info: BoardInfo?, state: MachineState, list: List<JobRecord>, ui: FwUi)
//   fun renameDialogDismiss(onClose: () -> Unit, state: MutableState<Boolean>)
//   @Composable fun renameDialogContent(displayName: String, serial: String, canSave: Boolean, scope: CoroutineScope,
//           name: String, onClose: () -> Unit, tooLong: Boolean, control: Boolean, conflict: List<String>,
//           codePoints: Int, info: BoardInfo?, defect: String?, input: MutableState<String>,
//           busy: MutableState<Boolean>, error: MutableState<String?>)

@Composable
private fun ColumnScope.printerScreenSpec(
    info: BoardInfo?,
    state: MachineState,
    list: List<JobRecord>,
    live: State<FwUi>,
) {
    PrinterRows(info, state, list, live.value)
}

@Composable
private fun RenameButton(onClick: () -> Unit) {
    // 24 dp circular outlined button with a pencil icon centered inside.
    Box(
        modifier = Modifier
            .padding(start = 16.dp)
            .size(24.dp)
            .border(1.1.dp, Mtc.purple, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = L10n.t("printer.rename") },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(11.dp)) {
            val pencil = PathParser()
                .parsePathString(
                    "M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04a1 1 0 0 0 0-1.41l-2.34-2.34a1 1 0 0 0-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z"
                )
                .toPath()
            // The path uses a 24-unit grid, and the pencil spans about 3 to 21 on both axes.
            // Shifting by 3 and scaling 18 units to the canvas width makes it fill the box: 3 maps
            // to 0 and 21 maps to the full width.
            val scale = size.width / 18f
            drawContext.transform.translate(-3f * scale, -3f * scale)
            drawContext.transform.scale(scale, scale, Offset.Zero)
            drawPath(pencil, Mtc.purple)
        }
    }
}

@Composable
private fun RenameDialog(serial: String, info: BoardInfo?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val displayName = if (info != null && info.host.isNotEmpty())
        BoardInfo.shortHost(info.host)
    else
        Driver.book.known(serial)?.displayName(serial) ?: serial
    // The input is seeded once from the first info. Later changes to info do not reset typed text.
    val input = remember { mutableStateOf(info?.name.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Reason why renaming is not possible for this printer, or null if it is.
    val defect = when {
        info == null -> L10n.t("printer.rename.offline")
        info.viaDirectAp -> L10n.t("printer.rename.direct")
        info.proto in 1..2 -> L10n.t("printer.rename.old")
        else -> null
    }
    // NFC makes composed and decomposed input count and compare alike. Only spaces are trimmed, so
    // tabs or newlines remain and are caught as control characters.
    val name = Normalizer.normalize(input.value, Normalizer.Form.NFC).trim(' ')
    // This counts code points, not chars, so a surrogate pair counts as one.
    val codePoints = name.codePointCount(0, name.length)
    // Both limits apply. 32 CJK characters take 96 bytes and pass, but 25 four-byte emoji take 100
    // bytes and fail despite being under 32 code points.
    val tooLong = codePoints > 32 || name.toByteArray(Charsets.UTF_8).size > 96
    val control = name.any { it.isISOControl() }
    // Empty input skips the directory lookup.
    val conflict = if (name.isNotEmpty()) Driver.directory.sameName(name, serial) else emptyList()
    // An unchanged name cannot be saved, and a missing current name compares as empty.
    val canSave = !busy.value && defect == null && !tooLong && !control &&
        conflict.isEmpty() && name != (info?.name ?: "")

    Dialog(onDismissRequest = { renameDialogDismiss(onClose, busy) }) {
        renameDialogContent(
            displayName, serial, canSave, scope, name, onClose, tooLong,
            control, conflict, codePoints, info, defect, input, busy, error
        )
    }
}
