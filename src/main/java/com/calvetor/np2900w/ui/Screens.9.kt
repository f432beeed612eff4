package com.calvetor.np2900w.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

// Support card of the About screen: log show/hide toggle, log sharing and the log itself.
@Composable
private fun ColumnScope.aboutCardContent(context: android.content.Context, state: MutableState<Boolean>) {
                        BasicText(L10n.t("about.support.title"), Modifier.padding(bottom = 8.dp),
                            TextStyle(color = Mtc.ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The label shows the action the next tap will take, and the tap flips
                            // the same state that controls the log view below.
                            SmallButton(if (state.value) L10n.t("about.log.hide") else L10n.t("about.log.show"),
                                Modifier.padding(end = 8.dp)) { state.value = !state.value }
                            // Sharing works whether or not the log is shown.
                            SmallButton(L10n.t("log.share"), onClick = { shareLog(context) })
                        }
                        // The log view is built only while the toggle is on, and its fixed 380.dp
                        // height keeps a long log from stretching the card.
                        if (state.value) LogView(Modifier.padding(top = 10.dp).fillMaxWidth().height(380.dp))
}

/**
 * Reading value during composition makes the caller recompose when the board info changes.
 */
private fun settingsBoardInfo(state: androidx.compose.runtime.State<com.calvetor.np2900w.core.BoardInfo>) = state.value

internal fun setPairState(state: MutableState<Pair<Double, Double>>, value: Pair<Double, Double>) { state.value = value }

private fun setIntState(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

internal fun setStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setLogText(state: MutableState<String>, value: String) { state.value = value }
