/*
 * Compose screen for editing print placement, full-bleed and darkness. The six placement fields
 * are kept as strings in one state list, seeded from Driver.boost and the stored settings, while
 * full-bleed and darkness have their own state. Full-bleed is written to settings as soon as it is
 * tapped, but the fields and darkness are written only when Save runs a transaction in a
 * coroutine. Reset asks for confirmation in a platform AlertDialog, calls resetSettings, then
 * reads the stored values back into the controls. A status line shows the text returned by save or
 * reset.
 */
package com.calvetor.np2900w.ui

import android.app.AlertDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.Settings
import com.calvetor.np2900w.core.BoardInfo
import kotlinx.coroutines.launch

/**
 * Text styles shared by every label on this screen: body text, muted hints and the card heading.
 */
private val Body = TextStyle(color = Mtc.ink, fontSize = 13.sp)
private val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)
private val H1 = TextStyle(color = Mtc.deep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun SettingsScreen(settings: Settings, info: BoardInfo?) {
    // boost, xoffset, yoffset, margin-left, margin-top, margin-right
    val values = remember { mutableStateListOf(Driver.boost.toInt().toString(),
        settings.int(Settings.XOFFSET, 0).toString(), settings.int(Settings.YOFFSET, 0).toString(),
        settings.int(Settings.ML, 0).toString(), settings.int(Settings.MT, 0).toString(),
        settings.int(Settings.MRIGHT, 0).toString()) }
    // Starts as false when no full-bleed value has been stored.
    var fullBleed by remember { mutableStateOf(settings.bool(Settings.PDF_FULL_BLEED, false)) }
    // The stored darkness passes through clampDarkness before it reaches the slider, whose range
    // is -5 to 5.
    var darkness by remember { mutableIntStateOf(clampDarkness(settings.int(Settings.PDF_DARKNESS))) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Guards the Save button so a second tap cannot start a second save while the first coroutine
    // is still running.
    var saving by remember { mutableStateOf(false) }
    // Set while a reset to defaults is running.
    var resetting by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(22.dp)) {
        // Print settings card: placement, full-bleed and darkness
        Card(Modifier.fillMaxWidth()) {
            BasicText(L10n.t("settings.placement"), style = H1, modifier = Modifier.padding(bottom = 2.dp))
            // Shown only when settings.hasPrinter is true. With board info, the calibration line
            // names the board found by its serial through Driver.directory; without it, a
            // local-calibration label is shown.
            if (settings.hasPrinter) BasicText(
                if (info != null) L10n.f("settings.cal.printer", Driver.directory.nameOf(info.serial, info))
                else L10n.t("settings.cal.local"),
                style = Muted, modifier = Modifier.padding(bottom = 6.dp))
            // Label keys by position: names[i] labels values[i], so index 0 (boost) uses the
            // whitepoint key and index 5 (margin-right) uses the full-bleed margin key. Reordering
            // one list without the other mislabels the fields.
            val names = listOf(
                "settings.whitepoint", "settings.shiftx", "settings.shifty",
                "settings.left", "settings.top", "settings.fullbleed.margin",
            )
            // Two columns of three fields when wide, a single column when narrow.
            BoxWithConstraints {
                // At 600dp wide, indices 0–2 go in the left column and 3–5 in the right; at 400dp
                // all six stack in one column. Both layouts write back to the same indices.
                if (maxWidth >= 520.dp) Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each Field's callback replaces the string at its index, which triggers
                    // recomposition. The text is not parsed here; conversion happens only on save.
                    Column(Modifier.weight(1f)) { for (i in 0..2) Field(L10n.t(names[i]), values[i]) { values[i] = it } }
                    Column(Modifier.weight(1f)) { for (i in 3..5) Field(L10n.t(names[i]), values[i]) { values[i] = it } }
                } else Column { names.forEachIndexed { i, n -> Field(L10n.t(n), values[i]) { values[i] = it } } }
            }
            // Full-bleed toggle; tapping the row flips it and stores it in the settings.
            Row(Modifier.padding(top = 6.dp).clickable(onClick = {
                fullBleed = !fullBleed; settings.set(Settings.PDF_FULL_BLEED, fullBleed)
            }), verticalAlignment = Alignment.CenterVertically) {
                CheckBox(fullBleed)
                BasicText(L10n.t("settings.fullbleed"), style = Body, modifier = Modifier.padding(start = 8.dp))
            }
            // Darkness slider from light (-5) to dark (+5).
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                BasicText(L10n.t("settings.darkness"), style = Body, modifier = Modifier.padding(end = 12.dp))
                TickSlider(darkness, -5, 5, Modifier.weight(1f)) {
                    darkness = it
                    status = ""
                }
                // Positive values get an explicit sign, so 3 shows "+3", -2 shows "-2" and 0 shows
                // "0".
                BasicText(if (darkness > 0) "+$darkness" else darkness.toString(), style = Body.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End), modifier = Modifier.width(40.dp))
            }
            BasicText(L10n.t("settings.darkness.hint"), style = Muted, modifier = Modifier.padding(top = 1.dp))
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                MtcButton(L10n.t("settings.save"), primary = true, onClick = {
                    // Ignore taps while a save is running.
                    if (!saving) { saving = true; scope.launch {
                        // The six fields are stored under their indices 0–5 as keys, while
                        // full-bleed and darkness use named Settings keys.
                        val txn = settings.adjustTransaction {
                            for (f in 0..2) putInt(f, values[f])
                            // margin-right is stored in the printer's coordinates
                            for (f in 3..5) putInt(f, if (f == 5) serverToPrinterMarginRight(values[f]) else values[f])
                            putBool(Settings.PDF_FULL_BLEED, fullBleed)
                            // Darkness is widened to Long for the transaction's putInt.
                            putInt(Settings.PDF_DARKNESS, darkness.toLong())
                        }
                        // A non-negative transaction result counts as saved. Otherwise
                        // saveSettings receives the same values, and the text it returns becomes
                        // the status. Either way, saving is cleared inside the coroutine, so the
                        // button unlocks only after the work ends.
                        status = if (txn >= 0) L10n.t("settings.saved")
                            else saveSettings(settings, values, fullBleed, darkness)
                        saving = false } }
                })
                MtcButton(L10n.t("settings.reset"), modifier = Modifier.padding(start = 10.dp), onClick = {
                    AlertDialog.Builder(ctx)
                        .setTitle(L10n.t("settings.reset"))
                        .setMessage(L10n.t("settings.reset.confirm"))
                        .setPositiveButton(L10n.t("common.yes")) { _, _ ->
                            resetting = true
                            // This runs synchronously in the dialog's positive-button callback, so
                            // resetting is true only for the duration of this block.
                            status = resetSettings(settings)
                            // Reflect the restored defaults in the on-screen controls.
                            values[0] = Driver.BOOST_DEFAULT.toInt().toString()
                            values[1] = settings.int(Settings.XOFFSET, 0).toString()
                            values[2] = settings.int(Settings.YOFFSET, 0).toString()
                            values[3] = settings.int(Settings.ML, 0).toString()
                            values[4] = settings.int(Settings.MT, 0).toString()
                            values[5] = settings.int(Settings.MRIGHT, 0).toString()
                            fullBleed = settings.bool(Settings.PDF_FULL_BLEED, false)
                            darkness = clampDarkness(settings.int(Settings.PDF_DARKNESS))
                            resetting = false
                        }
                        .setNegativeButton(L10n.t("common.no"), null).show()
                })
                // Hidden while empty. Moving the darkness slider clears it, but toggling
                // full-bleed does not.
                if (status.isNotEmpty()) BasicText(status, style = Muted, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}
