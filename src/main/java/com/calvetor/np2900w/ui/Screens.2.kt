/*
 * Builds the settings screen: a print-service card, a card for the notify and open-on-print
 * toggles, and a print card with six numeric fields, a full-bleed toggle, a darkness stepper and a
 * save button. All of its state is Compose state seeded from Driver.settings, and it is written
 * back to those settings either when a toggle changes or when Save is pressed. Three sources can
 * change what is shown: lifecycle resume re-checks the overlay permission, Driver.board changes
 * the shift fields, and Driver.printDefaultsRev reloads the page defaults.
 */
package com.calvetor.np2900w.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import kotlinx.coroutines.launch

/**
 * Shared with other screens for secondary text; the service card recolours it with Mtc.bad when
 * the print service is off.
 */
internal val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)

private val H1 = TextStyle(color = Mtc.deep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

// ── Settings ────────────────────────────────────────────────────────────────
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val settings = Driver.settings

    // Shift shown in the first two fields (second value in field 0, first in field 1).
    @Suppress("UNUSED_PARAMETER")
    fun shownShift(printer: BoardInfo?): Pair<Double, Double> =
        Pair(settings.autoShiftAx, settings.autoShiftAy)

    var notifyOnPrint by remember { mutableStateOf(settings.notifyOnPrint) }
    // When turning on without overlay permission, only the local toggle flips and the system
    // permission screen opens. Nothing is persisted and reconcile is not called until the user
    // enables it again with permission granted.
    fun updateNotify(on: Boolean) {
        notifyOnPrint = on
        if (on && !PrintHooks.canUseOverlay(context)) {
            context.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:${context.packageName}")
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // Settings are written before reconcile so that PrintHooks sees the new value.
        settings.notifyOnPrint = on
        PrintHooks.reconcile(context)
    }
    var openOnPrint by remember { mutableStateOf(settings.openOnPrint) }
    // Checked separately from PrintHooks.canUseOverlay so that the open-on-print row can be greyed
    // out while permission is missing.
    var overlayGranted by remember { mutableStateOf(android.provider.Settings.canDrawOverlays(context)) }

    // Re-check the overlay permission whenever the screen comes back to the front.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is re-registered only if the owner changes; removing
    // it on dispose stops a detached observer from writing state.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                overlayGranted = android.provider.Settings.canDrawOverlays(context)
                // Losing overlay permission while away switches open-on-print off in both the UI
                // and the stored settings, so the stored flag never stays on without permission.
                if (!overlayGranted && openOnPrint) {
                    openOnPrint = false
                    settings.openOnPrint = false
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // ── printer state ──────────────────────────────────────────────────────
    val info by Driver.board.collectAsState()
    // Non-null only when a printer is saved, a board is connected, its serial matches the saved
    // one ignoring case (for example "ab12" matches "AB12"), proto is at least 3 and it is not
    // reached through its direct access point. If settings.hasPrinter is true but info is null,
    // the result is still null.
    val readyPrinter = if (!settings.hasPrinter
        || (info != null && !info!!.serial.equals(settings.printerSerial, true))
        || (info != null && info!!.proto < 3) || (info?.viaDirectAp == true)) null else info

    // Baseline for detecting user edits: whatever shift was last written into fields 0 and 1 or
    // saved.
    var shown by remember { mutableStateOf(shownShift(readyPrinter)) }
    val scope = rememberCoroutineScope()
    // A MutableState rather than a delegate, so that the button lambda and the coroutine read and
    // write the same holder.
    val autoBusy = remember { mutableStateOf(false) }
    // The order must match labels below: index 0 is Y shift, 1 is X shift, 2 is white point, 3 and
    // 4 are printable left and top, and 5 is the full-bleed margin.
    val fields = remember {
        mutableStateListOf(
            fmt(shown.second), fmt(shown.first), settings.whitePoint.toString(),
            fmt(settings.printableLeftMm), fmt(settings.printableTopMm), fmt(settings.fullBleedMarginMm)
        )
    }

    // A new printer or calibration replaces the shift fields, unless the user has edited them.
    LaunchedEffect(readyPrinter?.serial, readyPrinter?.cal) {
        val next = shownShift(readyPrinter)
        // If the text still equals the formatted baseline, it was not edited and is replaced. Any
        // edit to either field keeps both as typed.
        if (fields[0] == fmt(shown.second) && fields[1] == fmt(shown.first)) {
            fields[0] = fmt(next.second)
            fields[1] = fmt(next.first)
        }
        // The baseline moves on even when the fields were kept, so the next comparison uses the
        // new values.
        shown = next
    }

    var pageFull by remember { mutableStateOf(settings.fullBleedFit) }
    // Stored values outside -5..5 are clamped for display, so a stored 8 shows and saves as 5.
    var darkness by remember { mutableIntStateOf(settings.darkness.coerceIn(-5, 5)) }
    var status by remember { mutableStateOf("") }

    val printDefRev by Driver.printDefaultsRev.collectAsState()
    LaunchedEffect(printDefRev) {
        // Revision 0 is skipped because the remember blocks already read these values. Fields 0 to
        // 4 are left alone, so unsaved edits there survive.
        if (printDefRev > 0L) {
            pageFull = settings.fullBleedFit
            darkness = settings.darkness.coerceIn(-5, 5)
            fields[5] = fmt(settings.fullBleedMarginMm)
        }
    }

    // Read once per composition lifetime. Unlike overlayGranted, it is not refreshed on resume.
    val svcOn = remember { mutableStateOf(printServiceEnabled(context)) }
    fun openPrintSettings() {
        val direct = Intent(android.provider.Settings.ACTION_PRINT_SETTINGS)
        // The generic print-settings action is tried first. If startActivity throws, the explicit
        // Settings component is tried, and ok is false only when both throw.
        val ok = try {
            context.startActivity(direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: Exception) {
            try {
                Intent().setClassName("com.android.settings",
                    "com.android.settings.PrintSettingsActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .also { context.startActivity(it) }
                true
            } catch (_: Exception) { false }
        }
        val toastKey = if (ok) "svc.toast_open" else "svc.toast_nf"
        Toast.makeText(context, L10n.t(toastKey),
            Toast.LENGTH_LONG).show()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 14.dp)) {

        Card {
            BasicText(L10n.t("settings.service"), style = H1, modifier = Modifier.padding(bottom = 2.dp))
            BasicText(
                L10n.t(if (svcOn.value) "settings.service.on" else "settings.service.off"),
                style = Muted.copy(color = if (svcOn.value) Mtc.muted else Mtc.bad),
                modifier = Modifier.padding(bottom = 8.dp))
            // The button is made primary while the service is off, to draw attention to the action
            // that enables it.
            MtcButton(L10n.t("settings.service.open"), primary = !svcOn.value,
                onClick = { openPrintSettings() })
        }

        Card {
            BasicText(L10n.t("settings.crop_title"), style = H1, modifier = Modifier.padding(bottom = 5.dp))
            ToggleRow(L10n.t("settings.notify_print"), "settings.notify_print_sub",
                notifyOnPrint) { updateNotify(it) }
            ToggleRow(L10n.t("settings.open_on_print"), "settings.open_on_print_sub",
                openOnPrint && overlayGranted, enabled = overlayGranted) { on ->
                if (on) {
                    // Opening on print also needs notify-on-print, so enabling it turns both on
                    // and then reconciles the hooks.
                    settings.notifyOnPrint = true; notifyOnPrint = true; openOnPrint = true
                    settings.openOnPrint = true
                    PrintHooks.reconcile(context)
                } else {
                    // Turning it off leaves notify-on-print as it was.
                    openOnPrint = false; settings.openOnPrint = false
                }
            }
        }

        Card {
            BasicText(L10n.t("settings.print_title"), style = H1, modifier = Modifier.padding(bottom = 5.dp))
            if (readyPrinter != null) {
                BasicText(L10n.t("settings.shift_from_printer"), style = Muted,
                    modifier = Modifier.padding(bottom = 5.dp))
            }
            val labels = listOf(
                "settings.shift_y", "settings.shift_x", "settings.white_point",
                "settings.printable_left", "settings.printable_top", "settings.full_bleed_margin"
            )
            // Each index ties a label to the same entry in fields, so the labels and fields must
            // stay in the same order.
            labels.forEachIndexed { index, key ->
                BasicText(L10n.t(key), style = Muted, modifier = Modifier.padding(top = 6.dp, bottom = 3.dp))
                DarkField(value = fields[index], onValueChange = { fields[index] = it },
                    placeholder = "", numeric = true, modifier = Modifier.fillMaxWidth())
            }
            ToggleRow(L10n.t("settings.full_bleed"), "settings.full_bleed_sub", pageFull) { pageFull = it }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                BasicText(L10n.t("settings.darkness"), style = Muted, modifier = Modifier.weight(1f))
                // Clamped on every step, so pressing minus at -5 keeps -5.
                MtcButton("\u2212", primary = false, onClick = { darkness = (darkness - 1).coerceIn(-5, 5) })
                BasicText(darkness.toString(), style = H1, modifier = Modifier.padding(horizontal = 10.dp))
                MtcButton("+", primary = false, onClick = { darkness = (darkness + 1).coerceIn(-5, 5) })
            }
            // While a save runs, the button loses its primary look and extra taps return early.
            MtcButton(L10n.t("settings.save"), primary = !autoBusy.value,
                onClick = {
                    if (autoBusy.value) return@MtcButton
                    val numbers = fields.map { it.trim().replace(',', '.').toDoubleOrNull() }
                    if (numbers.any { it == null }) {
                        status = L10n.t("settings.bad_number")
                        return@MtcButton
                    }
                    autoBusy.value = true
                    scope.launch {
                        // Field 0 goes to autoShiftAy and field 1 to autoShiftAx, mirroring how
                        // shownShift fills them.
                        settings.autoShiftAy = numbers[0]!!
                        settings.autoShiftAx = numbers[1]!!
                        // The white point is truncated, so "12.7" is stored as 12.
                        settings.whitePoint = numbers[2]!!.toInt()
                        settings.printableLeftMm = numbers[3]!!
                        settings.printableTopMm = numbers[4]!!
                        settings.fullBleedMarginMm = numbers[5]!!
                        settings.fullBleedFit = pageFull
                        settings.darkness = darkness
                        // The baseline is reset to the saved values, so the fields count as
                        // unedited and a later printer or calibration change can replace them.
                        shown = shownShift(readyPrinter)
                        status = L10n.t("settings.saved")
                        autoBusy.value = false
                        Toast.makeText(context, status, Toast.LENGTH_SHORT).show()
                    }
                })
            // Holds either the parse error or the saved confirmation, and stays until the next
            // save attempt changes it.
            if (status.isNotEmpty()) {
                BasicText(status, style = Muted, modifier = Modifier.padding(top = 6.dp))
            }
        }

    }
}
