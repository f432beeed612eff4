package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the rename dialog: a card with the title, the name field with its length
 *  counter, hints and the error line, and the cancel and save buttons. */
@Composable
private fun renameDialogContent(
    printerName: String,
    modelName: String,
    enabled: Boolean,
    scope: CoroutineScope,
    originalName: String,
    onDone: () -> Unit,
    overLimit: Boolean,
    invalidName: Boolean,
    duplicates: List<String>,
    length: Int,
    boardInfo: BoardInfo?,
    extraError: String?,
    nameState: MutableState<String>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.2.dp, Mtc.cardLine, RoundedCornerShape(14.dp))
            .padding(20.dp),
    ) {
        BasicText(L10n.t("printer.rename"), style = TextStyle(Mtc.deep, 18.sp, fontWeight = FontWeight.SemiBold))
        BasicText("$printerName  ·  $modelName", Modifier.padding(top = 2.dp), style = TextStyle(Mtc.muted, 12.5.sp))
        // Upper-casing uses L10n.locale, so the casing follows the app's chosen language rather
        // than the device default.
        BasicText(L10n.t("printer.rename.label").uppercase(L10n.locale), Modifier.padding(top = 16.dp, bottom = 6.dp),
                style = TextStyle(Mtc.factLabel, 11.sp, fontWeight = FontWeight.SemiBold))
        BasicTextField(
            value = nameState.value,
            onValueChange = { v -> nameState.value = v.take(200) },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.2.dp, if (overLimit || invalidName || duplicates.isNotEmpty()) Mtc.bad else Mtc.purple, RoundedCornerShape(9.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(Mtc.ink, 16.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { saveRename(enabled, scope, savingState, errorState, modelName, onDone, originalName) }),
            singleLine = true,
        )
        BasicText("$length/32", Modifier.fillMaxWidth().padding(top = 4.dp),
            style = TextStyle(if (overLimit) Mtc.bad else Mtc.muted, 12.sp, textAlign = TextAlign.End))
        BasicText(L10n.f("printer.rename.hint", printerName), Modifier.padding(top = 6.dp), style = TextStyle(Mtc.muted, 12.5.sp))
        // The Wi-Fi hint shows only when board info is known and has a non-empty directNet.
        if (boardInfo != null && boardInfo.directNet.isNotEmpty()) {
            BasicText(L10n.t("printer.rename.wifi"), Modifier.padding(top = 4.dp), style = TextStyle(Mtc.muted, 12.5.sp))
        }
        val sameMsg = if (duplicates.isNotEmpty())
            L10n.f("printer.rename.same", duplicates.joinToString(", ") { Driver.directory.nameOf(it) }) else null
        (errorState.value ?: extraError ?: sameMsg)?.let { msg ->
            BasicText(msg, Modifier.padding(top = 8.dp), style = TextStyle(
                if (errorState.value == null && msg != sameMsg) Mtc.amberText else Mtc.bad, 12.5.sp))
        }
        Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            SmallButton(L10n.t("file.cancel"), Modifier.heightIn(min = 40.dp),
                onClick = { if (!savingState.value) onDone() })
            SmallButton(L10n.t(if (savingState.value) "printer.rename.saving" else "printer.rename.save"),
                Modifier.heightIn(min = 40.dp), enabled = enabled,
                onClick = { saveRename(enabled, scope, savingState, errorState, modelName, onDone, originalName) })
        }
    }
}

private fun saveRename(
    holdEnabled: Boolean,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    modelName: String,
    onDone: () -> Unit,
    originalName: String,
) {
    // Both the keyboard Done action and the Save button call this, so the saving check keeps a
    // repeated tap from launching a second rename.
    if (!holdEnabled || savingState.value) return   // disabled or already saving
    scope.launch {
        // A message from an earlier failed attempt is cleared when a new save starts.
        savingState.value = true; errorState.value = null
        Driver.directory.rename(originalName, 0, modelName)
        // The flag is cleared before onDone, so Cancel and Save respond again if the dialog stays
        // shown.
        savingState.value = false
        onDone()
    }
}
