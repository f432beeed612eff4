/*
 * Builds the Compose screens for app and print settings and for the about page, together with the
 * small hand-drawn widgets they share: cards, buttons, pills, radio rows, check boxes and a tick
 * slider. SettingsScreen seeds remembered state from Driver.settings and the collected board info.
 * Edits go into six text fields, a toggle and a slider. The save handler parses the fields with
 * PlacementInput.parse and writes them back to Settings; when a printer is known and the shift
 * moved, it also launches the calibration write in the screen's coroutine scope. A lifecycle
 * observer re-reads the overlay permission and the print service state on every resume, while the
 * about page shows update state from AppUpdater and a log view that merges today's backlog with
 * live lines.
 */
package com.calvetor.np2900w.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calvetor.np2900w.BuildConfig
import com.calvetor.np2900w.app.AppUpdater
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.Settings
import com.calvetor.np2900w.core.UpdateGate
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.PlacementInput
import java.util.Locale
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Base text style for labels and values; Muted and SectionTitle are visible to the rest of the
 * package, while Body and H1 stay private to this file.
 */
private val Body = TextStyle(color = Mtc.ink, fontSize = 13.sp)
internal val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)
private val H1 = TextStyle(color = Mtc.deep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

/**
 * A white rounded panel around a column of content. The bottom padding comes before the
 * background, so it lies outside the panel and forms the gap between stacked cards. The padding
 * after the border insets the content inside the outline.
 */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.cardLine, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * A fixed-height button at least 160dp wide, either filled (primary) or outlined. Each colour
 * checks enabled first, so a disabled primary button looks the same as a disabled outlined one.
 * clickable(enabled) drops taps while disabled.
 */
@Composable
fun MtcButton(text: String, primary: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val s = RoundedCornerShape(9.dp)
    val bg = when {
        !enabled -> Color(0xFFEAEAEA)
        primary -> Mtc.purple
        else -> Color.White
    }
    val bd = when {
        !enabled -> Color(0xFFC0C0C0)
        primary -> Mtc.deep
        else -> Mtc.purple
    }
    val fg = when {
        !enabled -> Color(0xFF888888)
        primary -> Color.White
        else -> Mtc.deep
    }
    // The padding comes last, so it only insets the single-line label; background, border and tap
    // area cover the whole box, padding included.
    Box(
        modifier
            .height(34.dp)
            .widthIn(min = 160.dp)
            .background(bg, s)
            .border(1.2.dp, bd, s)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center
    ) { BasicText(text, style = TextStyle(color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1) }
}

/** A compact outlined button for actions inside rows and cards. */
@Composable
fun SmallButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val s = RoundedCornerShape(8.dp)
    // Like MtcButton, a disabled state greys out the border and the text.
    Box(
        modifier
            .height(30.dp)
            .background(if (enabled) Color.White else Color(0xFFEAEAEA), s)
            .border(1.dp, if (enabled) Mtc.purple else Color(0xFFC0C0C0), s)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        BasicText(text, style = TextStyle(color = if (enabled) Mtc.deep else Color(0xFF888888), fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}

/** A small rounded label tinted with [color]: faint fill, outline and text in that colour. */
@Composable
fun Pill(text: String, color: Color) {
    // An Int of 50 here is a percentage, so each short end becomes a half circle whatever the text
    // width.
    val s = RoundedCornerShape(50)
    Box(
        Modifier
            .background(color.copy(alpha = 0.12f), s)
            .border(1.dp, color.copy(alpha = 0.4f), s)
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) { BasicText(text, style = TextStyle(color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold), maxLines = 1) }
}

/** A small indeterminate progress ring. */
@Composable
fun Spinner(modifier: Modifier = Modifier, color: Color = Mtc.purple) {
    CircularProgressIndicator(modifier.size(18.dp), color = color, strokeWidth = 2.dp)
}

/** Title of a card section. */
internal val SectionTitle = TextStyle(color = Mtc.ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)

/**
 * Starts a VIEW intent and returns any thrown exception inside the Result instead of letting it
 * escape, for example when no app can open the link. NEW_TASK lets the start work from a context
 * that is not an activity.
 */
fun openUrl(ctx: Context, url: String): Result<Unit> = runCatching {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * LED colours for the status-light legend; each entry below pairs one of them with a localisation
 * key prefix.
 */
private val LED_BLUE = Color(0xFF1E6FD9)
private val LED_GREEN = Color(0xFF2E9E44)
private val LED_RED = Color(0xFFD93025)

/**
 * Each key is a prefix: LightRows appends .p and .m to it for its two text columns. Several rows
 * share a colour and differ only by key, and list order is display order.
 */
internal val LIGHTS: List<Pair<Color, String>> = listOf(
    LED_BLUE to "light.blue.solid", LED_BLUE to "light.blue.blink",
    LED_GREEN to "light.green.beat", LED_GREEN to "light.green.fast", LED_GREEN to "light.green.slow",
    LED_RED to "light.red.blink", LED_RED to "light.red.solid",
    LED_RED to "light.red.2", LED_RED to "light.red.3"
)
/**
 * Key-press rows, drawn by the same LightRows layout with the same .p and .m suffixes.
 */
internal val KEY_ROWS: List<Pair<Color, String>> = listOf(LED_BLUE to "key.hold3", LED_BLUE to "key.hold8")

// ───────────────────────── Settings (notifications) ─────────────────────────



private fun notifyOnPrintEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

/**
 * These getters and setters only read or write the MutableState they are given. Persisting the
 * value to Settings is left to each caller.
 */
private fun setNotifyOnPrintEnabled(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun openOnPrintEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setOpenOnPrintEnabled(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun overlayGranted(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setOverlayGranted(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

/**
 * Called from inside the screen's DisposableEffect; it adds a lifecycle observer and returns the
 * matching dispose result, so the observer is removed when the screen leaves composition or the
 * lifecycle changes.
 */
private fun observeSettingsLifecycle(
    lifecycle: androidx.lifecycle.Lifecycle,
    context: android.content.Context,
    settings: Settings,
    overlay: MutableState<Boolean>,
    openOnPrint: MutableState<Boolean>,
    serviceOn: MutableState<Boolean>,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // Re-check the overlay permission on resume; "open on print" cannot stay on without it.
    // The print service state is re-read too, since it can change in system settings.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-read on resume because the permission is granted or revoked in the system
                // screen that this page opens, and only a resume brings the user back.
                setOverlayGranted(overlay, android.provider.Settings.canDrawOverlays(context))
                serviceOn.value = printServiceEnabled(context)
                // While the permission is missing, both the on-screen flag and the stored setting
                // are turned off, so the checkbox and Settings agree. A flag set before granting
                // stays on once permission is present.
                if (!overlayGranted(overlay) && openOnPrintEnabled(openOnPrint)) {
                    setOpenOnPrintEnabled(openOnPrint, false)
                    settings.openOnPrint = false
                }
            }
        }
    lifecycle.addObserver(observer)
    return effect.onDispose { lifecycle.removeObserver(observer) }
}

/** What the input boxes display: the last value persisted to the device, or the host-side value. */
private fun shownShift(
    info: BoardInfo?,
    s: Settings,
): Pair<Double, Double> =
    info?.cal?.let { it.x / 100.0 to it.y / 100.0 } ?: (s.shiftXMm to s.shiftYMm)

/**
 * Returns the shift as (x, y) in millimetres; the field list stores y before x, so callers swap
 * the order when filling it.
 */
private fun shiftValue(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value

private fun flagEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

/**
 * Also used for the busy flag during the shift write, not only for check boxes.
 */
internal fun setFlagEnabled(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun dialogShown(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setDialogShown(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun sliderIndex(enabled: MutableIntState): Int = enabled.intValue

private fun textValue(state: MutableState<String>): String = state.value

/**
 * Opens the system print settings; runCatching swallows the failure if no activity handles the
 * intent, so the tap then does nothing.
 */
private fun openPrintSettings(
    scope: ColumnScope,
    context: android.content.Context,
) {
    runCatching {
        context.startActivity(
            Intent(android.provider.Settings.ACTION_PRINT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Builds the app section of the first card: a pair of radios for when to notify and a check row
 * for opening on print. Each tap updates the local state first, for an immediate redraw, and then
 * writes the same value into Settings.
 */
@Composable
private fun settingsCardContent(
    settings: Settings,
    context: android.content.Context,
    notifyOnPrint: MutableState<Boolean>,
    openOnPrint: MutableState<Boolean>,
    hasOverlay: MutableState<Boolean>,
    scope: ColumnScope,
) {
    BasicText(L10n.t("settings.app"), Modifier.padding(bottom = 4.dp), H1)
    BasicText(L10n.t("settings.notify"), Modifier.padding(bottom = 2.dp), Body)
    // Both radios read one boolean, so exactly one of them is on: true selects notifying on print,
    // false the error-only choice.
    Radio(L10n.t("settings.notify.print"), notifyOnPrintEnabled(notifyOnPrint)) {
        setNotifyOnPrintEnabled(notifyOnPrint, true)
        settings.notifyOnPrint = true
    }
    Radio(L10n.t("settings.notify.error"), !notifyOnPrintEnabled(notifyOnPrint)) {
        setNotifyOnPrintEnabled(notifyOnPrint, false)
        settings.notifyOnPrint = false
    }

    Row(
        Modifier
            .padding(top = 10.dp)
            .clickable {
                // The row counts as on only when the flag and the permission are both set. A tap
                // from the shown-off state therefore always turns the flag on, even if it was
                // already stored as true without permission.
                if (openOnPrintEnabled(openOnPrint) && overlayGranted(hasOverlay)) {
                    setOpenOnPrintEnabled(openOnPrint, false)
                    settings.openOnPrint = false
                } else {
                    setOpenOnPrintEnabled(openOnPrint, true)
                    settings.openOnPrint = true
                    // Without the permission the flag is still stored as true, and the system
                    // overlay screen for this package opens; the resume observer clears the flag
                    // if the user returns without granting it.
                    if (!overlayGranted(hasOverlay)) {
                        runCatching {
                            context.startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.packageName),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the effective state, flag and permission together, not the stored flag alone.
        CheckBox(openOnPrintEnabled(openOnPrint) && overlayGranted(hasOverlay))
        BasicText(L10n.t("settings.openonprint"), Modifier.padding(start = 8.dp), Body)
    }
    BasicText(
        L10n.t("settings.openonprint.note"),
        Modifier.padding(start = 24.dp, top = 2.dp),
        Muted,
    )
}

/**
 * Fields, toggle and slider are read from settings on first composition, and again when the
 * printer or its calibration changes. Other outside changes are not shown until the reset handler
 * copies them back in.
 */
@Composable
fun SettingsScreen() {
    val settings = Driver.settings
    // Null when no board is reported. Its serial and cal key the remembered shift and field values
    // below.
    val info = settingsBoardInfo(Driver.board.collectAsState())
    val ctx = LocalContext.current
    val notifyOnPrint = remember { mutableStateOf(settings.notifyOnPrint) }
    val openOnPrint = remember { mutableStateOf(settings.openOnPrint) }
    // Seeded once; after that only the resume observer updates it.
    val hasOverlay = remember { mutableStateOf(android.provider.Settings.canDrawOverlays(ctx)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val serviceOn = remember { mutableStateOf(printServiceEnabled(ctx)) }
    // Keyed on the lifecycle, so a new owner gets a fresh observer and the old one is removed.
    DisposableEffect(lifecycle) { observeSettingsLifecycle(lifecycle, ctx, settings, hasOverlay, openOnPrint, serviceOn, this) }
    // Re-created whenever the printer serial or its calibration changes, so a different printer or
    // a freshly written calibration replaces the shown shift. For example, cal.x 125 shows as
    // 1.25.
    val shift = remember(info?.serial, info?.cal) { mutableStateOf(shownShift(info, settings)) }
    // shift-y, shift-x, white point, left, top, full-bleed margin: the order PlacementInput.parse reads
    val values = remember(info?.serial, info?.cal) { mutableStateListOf(fmt(shiftValue(shift).second),
        fmt(shiftValue(shift).first), settings.whitePoint.toString(),
        fmt(settings.printableLeftMm), fmt(settings.printableTopMm), fmt(settings.fullBleedMarginMm)) }
    // Unlike the shift and the fields, the toggle and the slider are not keyed on the printer, so
    // they keep their values when the board changes.
    val fullBleed = remember { mutableStateOf(settings.fullBleedFit) }
    // The stored darkness is clamped before it seeds the slider, whose range is -5 to 5.
    val darkness = remember { mutableIntStateOf(settings.darkness.coerceIn(-5, 5)) }
    // Text beside the buttons: empty hides it, "?" marks fields that failed to parse, and anything
    // else is a localised message.
    val status = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Set while the shift is being written to the printer.
    val saving = remember { mutableStateOf(false) }

    // The padding comes after verticalScroll, so it is part of the scrolled content and moves with
    // the cards.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Card(Modifier.fillMaxWidth()) { settingsCardContent(settings, ctx, notifyOnPrint, openOnPrint, hasOverlay, this) }
        // Print service card: whether the system print service is on, and the way to its settings
        Card(Modifier.fillMaxWidth()) {
            // Reads the state that the resume observer refreshes, so returning from the system
            // settings updates this card.
            val svcOn = serviceOn.value
            BasicText(L10n.t("settings.service"), style = H1, modifier = Modifier.padding(bottom = 2.dp))
            BasicText(L10n.t(if (svcOn) "settings.service.on" else "settings.service.off"),
                style = if (svcOn) Muted else Muted.copy(color = Mtc.bad), modifier = Modifier.padding(bottom = 8.dp))
            // The button is drawn filled only while the service is off.
            MtcButton(L10n.t("settings.service.open"), primary = !svcOn, onClick = { openPrintSettings(this, ctx) })
        }
        // Print settings card: placement, full-bleed and darkness
        Card(Modifier.fillMaxWidth()) {
            BasicText(L10n.t("settings.placement"), style = H1, modifier = Modifier.padding(bottom = 2.dp))
            // The source line appears only when a printer is configured. With board info it names
            // the printer that owns the shift; without it the host-side value is in use.
            if (settings.hasPrinter) BasicText(
                if (info != null) L10n.f("settings.cal.printer", Driver.directory.nameOf(info.serial, info))
                else L10n.t("settings.cal.local"),
                style = Muted, modifier = Modifier.padding(bottom = 6.dp))
            // Label keys in the same order as values, so index i pairs a label with its field.
            val names = listOf(
                "settings.shifty", "settings.shiftx", "settings.whitepoint",
                "settings.left", "settings.top", "settings.fullbleed.margin",
            )
            // Two columns of three fields when wide, a single column when narrow.
            BoxWithConstraints {
                // At 520dp or wider the fields split into indices 0–2 and 3–5; narrower, all six
                // stack in one column with the same indices.
                if (maxWidth >= 520.dp) Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each edit replaces one entry of the state list. Nothing is parsed or saved
                    // until Save is tapped.
                    Column(Modifier.weight(1f)) { for (i in 0..2) Field(L10n.t(names[i]), values[i]) { values[i] = it } }
                    Column(Modifier.weight(1f)) { for (i in 3..5) Field(L10n.t(names[i]), values[i]) { values[i] = it } }
                } else Column { names.forEachIndexed { i, n -> Field(L10n.t(n), values[i]) { values[i] = it } } }
            }
            // Full-bleed toggle; tapping the row flips it and stores it in the settings.
            Row(Modifier.padding(top = 6.dp).clickable(onClick = {
                toggleFullBleed(settings, fullBleed)
            }), verticalAlignment = Alignment.CenterVertically) {
                // The toggle writes Settings at once, unlike the fields and the slider, which wait
                // for Save.
                CheckBox(flagEnabled(fullBleed))
                BasicText(L10n.t("settings.fullbleed"), style = Body, modifier = Modifier.padding(start = 8.dp))
            }
            // Darkness slider from light (-5) to dark (+5).
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                BasicText(L10n.t("settings.darkness"), style = Body, modifier = Modifier.padding(end = 12.dp))
                // Every drag step updates darkness and clears the status message, so a previous
                // save result is not left beside a changed value. Settings is written only on
                // Save.
                TickSlider(sliderIndex(darkness), -5, 5, Modifier.weight(1f)) {
                    setIntState(darkness, it)
                    setStringState(status, "")
                }
                // Positive values get a plus sign: 3 shows as +3, 0 as 0 and -2 as -2.
                val d = sliderIndex(darkness)
                BasicText(if (d > 0) "+$d" else d.toString(), style = Body.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End), modifier = Modifier.width(40.dp))
            }
            BasicText(L10n.t("settings.darkness.hint"), style = Muted, modifier = Modifier.padding(top = 1.dp))
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // saveSettings ignores taps while the shift is being written to the printer.
                MtcButton(L10n.t("settings.save"), primary = true, onClick = {
                    saveSettings(values, info, settings, scope, saving, shift, fullBleed, darkness, status)
                })
                MtcButton(L10n.t("settings.reset"), modifier = Modifier.padding(start = 10.dp), onClick = {
                    AlertDialog.Builder(ctx)
                        .setTitle(L10n.t("settings.reset"))
                        .setMessage(L10n.t("settings.reset.confirm"))
                        // The reset runs in the dialog callback and reflects the restored defaults
                        // in the on-screen controls.
                        .setPositiveButton(L10n.t("common.yes")) { ok, which ->
                            resetSettings(settings, values, info, shift, fullBleed, darkness, status, ok, which)
                        }
                        .setNegativeButton(L10n.t("common.no"), null).show()
                })
                // Nothing is drawn for an empty status, so the row holds just the two buttons.
                if (textValue(status).isNotEmpty()) BasicText(textValue(status), style = Muted, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}

/**
 * Flips the in-memory flag, then stores the flipped value into Settings.
 */
private fun toggleFullBleed(settings: Settings, fullBleedFit: MutableState<Boolean>) {
    setFlagEnabled(fullBleedFit, !fullBleedFit.value)
    settings.fullBleedFit = fullBleedFit.value
}

/**
 * Checks the six fields, stores placement, white point, full-bleed and darkness into Settings, and
 * reports through status. With no printer the shift is stored locally. With a printer it goes to
 * the device instead, and only when it moved.
 */
private fun saveSettings(
    inputs: SnapshotStateList<String>,
    info: BoardInfo?,
    settings: Settings,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    shift: MutableState<Pair<Double, Double>>,
    fullBleedFit: MutableState<Boolean>,
    darkness: MutableIntState,
    status: MutableState<String>,
) {
    // A tap while the calibration write runs returns at once, so only one write is in flight.
    if (busy.value) return
    // toList snapshots the fields in the order shift-y, shift-x, white, left, top, margin. A null
    // result means a field did not parse, and nothing at all is saved.
    val input = PlacementInput.parse(inputs.toList())
    if (input == null) {
        setStringState(status, "?")
        return
    }
    // Compared against the shift last shown, not the stored setting, with a 0.004 mm tolerance: a
    // difference of 0.003 counts as unchanged and 0.006 as changed.
    val shiftChanged =
        abs(input.shiftX - shiftValue(shift).first) > 0.004 ||
            abs(input.shiftY - shiftValue(shift).second) > 0.004
    // Without a printer the host-side shift is the one in use, so it is stored here; with a
    // printer the local shift setting is left alone.
    if (info == null) {
        settings.shiftXMm = input.shiftX
        settings.shiftYMm = input.shiftY
    }
    settings.whitePoint = input.white
    settings.printableLeftMm = input.left
    settings.printableTopMm = input.top
    settings.fullBleedMarginMm = input.fullBleedMargin
    settings.fullBleedFit = fullBleedFit.value
    settings.darkness = darkness.value
    // The log line gets a printer suffix only when the shift belongs to a device.
    Log.info(
        input.logLine(darkness.value, fullBleedFit.value) +
            if (info == null) "" else " (shift: printer ${info.serial})",
    )
    // Shown at once; when a device write follows, the saving message below replaces it.
    setStringState(status, L10n.t("settings.saved"))

    // Only a changed shift with a known printer triggers the device write; the other fields never
    // reach the printer from here.
    if (info != null && shiftChanged) {
        setFlagEnabled(busy, true)
        setStringState(status, L10n.t("settings.cal.saving"))
        // Shift in hundredths of a millimetre, as stored by the printer.
        val dots = Math.round(input.shiftX * 100.0).toInt()
        // Rounded to the nearest hundredth: 1.254 mm becomes 125 and -0.5 mm becomes -50.
        val lines = Math.round(input.shiftY * 100.0).toInt()
        // saveShiftCalibration clears busy and sets the status once the printer answered.
        scope.launch { saveShiftCalibration(info, input, dots, lines, shift, busy, status) }
    }
}

/**
 * Restores factory print settings, then pushes them into every on-screen control, because the
 * remembered states do not re-read Settings on their own. The shift comes from shownShift, so with
 * a printer the fields keep the device calibration rather than the reset host value.
 */
private fun resetSettings(
    settings: Settings,
    inputs: SnapshotStateList<String>,
    info: BoardInfo?,
    shift: MutableState<Pair<Double, Double>>,
    fullBleedFit: MutableState<Boolean>,
    darkness: MutableIntState,
    status: MutableState<String>,
    ok: DialogInterface,
    which: Int,
) {
    settings.resetPrintSettings()
    // Set before the fields are built, because the first two fields are formatted from it.
    setPairState(shift, shownShift(info, settings))
    val fields = arrayOf(
        fmt(shiftValue(shift).second),
        fmt(shiftValue(shift).first),
        settings.whitePoint.toString(),
        fmt(settings.printableLeftMm),
        fmt(settings.printableTopMm),
        fmt(settings.fullBleedMarginMm),
    )
    // Writes into the existing list by index, so the fields keep observing the same
    // SnapshotStateList.
    fields.indices.forEach { inputs[it] = fields[it] }
    setFlagEnabled(fullBleedFit, settings.fullBleedFit)
    setIntState(darkness, settings.darkness)
    Log.info("settings: print settings reset to factory values")
    setStringState(status, L10n.t("settings.reset.done"))
}

/**
 * A discrete slider drawn on a canvas. Taps and horizontal drags both map the pointer x to the
 * nearest tick through tickSliderPick and report it with onChange; value only positions the thumb.
 * The caller owns the value, so the thumb moves only once the caller feeds the picked value back.
 */
@Composable
fun TickSlider(value: Int, min: Int, max: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    val steps = max - min
    val tapModifier =
        modifier.height(28.dp).pointerInput(value) {
            detectTapGestures { pos ->
                onChange(tickSliderPick(min, steps, max, pos.x, size.width.toFloat(), 6.dp.toPx()))
            }
        }
    val gesture =
        tapModifier.pointerInput(value) {
            detectHorizontalDragGestures { change, _ ->
                onChange(
                    tickSliderPick(
                        min,
                        steps,
                        max,
                        change.position.x,
                        size.width.toFloat(),
                        6.dp.toPx(),
                    ),
                )
            }
        }
    Canvas(gesture) {
        val pad = 6.dp.toPx()
        // The track width between the two end paddings; ticks and thumb are spread over this
        // width.
        val usable = size.width - 2 * pad
        val barTop = 10.dp.toPx()
        val barH = 4.dp.toPx()
        drawRoundRect(
            color = Color(0xFFE7EAEA),
            topLeft = Offset(pad, barTop - barH / 2),
            size = Size(usable, barH),
            cornerRadius = CornerRadius(1.dp.toPx()),
        )
        drawRoundRect(
            color = Color(0xFFD6D6D6),
            topLeft = Offset(pad, barTop - barH / 2),
            size = Size(usable, barH),
            cornerRadius = CornerRadius(1.dp.toPx()),
            style = Stroke(1f),
        )
        // steps + 1 marks, one per value: from -5 to 5 that is eleven.
        for (i in 0..steps) {
            val tx = pad + usable * i / steps
            drawLine(
                color = Color(0xFFC4C4C4),
                start = Offset(tx, barTop + 8.dp.toPx()),
                end = Offset(tx, barTop + 12.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )
        }
        // With min -5, steps 10 and value 0, the thumb sits at pad + usable / 2.
        val thumbX = pad + usable * (value - min) / steps
        val half = 5.5.dp.toPx()
        val topY = barTop - 9.dp.toPx()
        // A downward-pointing pentagon: a flat top 9dp above the track centre, sides down to 4dp
        // below it, and a tip 9dp below.
        val path = Path().apply {
            moveTo(thumbX - half, topY)
            lineTo(thumbX + half, topY)
            lineTo(thumbX + half, barTop + 4.dp.toPx())
            lineTo(thumbX, barTop + 9.dp.toPx())
            lineTo(thumbX - half, barTop + 4.dp.toPx())
            close()
        }
        // Fill first and outline second, so the fill does not cover the stroke.
        drawPath(path, color = Color(0xFFF0F0F0))
        drawPath(path, color = Color(0xFFACACAC), style = Stroke(1.dp.toPx()))
    }
}

// Maps a touch position on the track to the nearest tick value.
private fun tickSliderPick(
    min: Int,
    steps: Int,
    max: Int,
    x: Float,
    width: Float,
    padPx: Float,
): Int {
    val usable = width - 2 * padPx
    // x is clamped to the track first, so touches in the padding or outside the view map to the
    // ends.
    val frac = ((x - padPx).coerceIn(0f, usable)) / usable
    // Example: width 120px and pad 6px give usable 108. With x at 60, frac is 0.5, which rounds to
    // tick 0 for min -5 and steps 10. With x at 3, frac clamps to 0 and gives -5.
    return (min + Math.round(frac * steps)).coerceIn(min, max)
}

// ---------- System print services ----------

fun printServiceEnabled(ctx: Context): Boolean =
    runCatching {
        // A missing setting reads as an empty string, so the service counts as enabled; any
        // exception also yields true through getOrDefault.
        val disabled =
            android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                "disabled_print_services",
            ).orEmpty()
        // A substring test on the raw setting: the service counts as disabled when the package
        // name appears anywhere in the string.
        ctx.packageName !in disabled
    }.getOrDefault(true)

// ---------- Helpers ----------

private fun fmt(v: Double): String =
    if (v == kotlin.math.floor(v)) {
        // Whole numbers print without a decimal point: 2.0 becomes "2".
        v.toLong().toString()
    } else {
        // Keeps at most two decimals and drops trailing zeros: 2.10 becomes "2.1", and 3.001
        // becomes "3.00", then "3." and finally "3". Locale.US keeps the decimal point a dot
        // whatever the device locale.
        String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')
    }

// The shared body text style and three small composables: a labelled text field,
// a radio-style row and a check box, all drawn with plain Compose layout and canvas calls.


@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // The label takes the remaining width beside a fixed 96dp single-line input; the caller owns
    // the text and receives each edit through onChange.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicText(label, Modifier.weight(1f).padding(end = 10.dp), style = Body)
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true, textStyle = Body,
            modifier = Modifier.width(96.dp).border(1.dp, Mtc.line, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 8.dp)
        )
    }
}

@Composable
private fun Radio(text: String, on: Boolean, onClick: () -> Unit) {
    // The padding comes before clickable, so the indent and vertical gaps lie outside the tap
    // area.
    Row(Modifier.padding(start = 18.dp, top = 3.dp, bottom = 3.dp).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(16.dp)) {
            // The ring is inset by 1dp so the 1.3dp stroke stays inside the 16dp box; the filled
            // dot's radius is a quarter of the box.
            drawCircle(color = if (on) Mtc.purple else Color(0xFF888888), radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(1.3.dp.toPx()))
            if (on) drawCircle(color = Mtc.purple, radius = size.minDimension / 4)
        }
        BasicText(text, Modifier.padding(start = 8.dp), style = Body)
    }
}

@Composable
private fun CheckBox(on: Boolean) {
    // A filled rounded square with an outline on top; when on, both are purple and a white tick is
    // added.
    Canvas(Modifier.size(16.dp)) {
        drawRoundRect(color = if (on) Mtc.purple else Color.White, cornerRadius = CornerRadius(3.dp.toPx()))
        drawRoundRect(color = if (on) Mtc.purple else Color(0xFF888888), cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(1.3.dp.toPx()))
        if (on) {
            // The tick uses a 16-unit grid scaled to the real width, so it keeps its shape if the
            // box size changes.
            val s = size.width / 16f
            drawLine(Color.White, Offset(3.5f * s, 8.5f * s), Offset(6.5f * s, 11.5f * s), strokeWidth = 1.8.dp.toPx())
            drawLine(Color.White, Offset(6.5f * s, 11.5f * s), Offset(12.5f * s, 4.5f * s), strokeWidth = 1.8.dp.toPx())
        }
    }
}

/**
 * Shows the app log in a monospace box that scrolls both ways and jumps to the bottom whenever the
 * text changes.
 */
@Composable
fun LogView(modifier: Modifier = Modifier) {
    // Initial backlog comes from today's log tail off the UI thread; live
    // lines arriving meanwhile are collected and merged in afterwards.
    val logText = remember { mutableStateOf("") }
    val text by logText
    LaunchedEffect(Unit) {
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        val live = ArrayList<String>()
        val backlogDone = Ref.BooleanRef()
        // UNDISPATCHED runs the collector up to its first suspension before the backlog read below
        // begins, so collection is already under way while the file is read.
        launch(start = CoroutineStart.UNDISPATCHED) { collectLogLines(backlogDone, live, logText) }
        val backlog = logTailToday(day)
        // LogTail.merge combines the file backlog with the live lines gathered so far into one
        // list, which is joined into the shown text.
        setLogText(logText, com.calvetor.np2900w.core.LogTail.merge(backlog, live).joinToString("\n"))
        backlogDone.element = true
    }
    val vScroll = rememberScrollState()
    // Runs again for each text change and scrolls to the current bottom.
    LaunchedEffect(text) { vScroll.scrollTo(vScroll.maxValue) }
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier
            .background(Color.White, shape)
            .border(1.dp, Mtc.line, shape)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // With horizontalScroll the text is not wrapped, so long lines scroll sideways.
        BasicText(
            text,
            modifier = Modifier.verticalScroll(vScroll).horizontalScroll(rememberScrollState()),
            style = TextStyle(color = Mtc.ink2, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
        )
    }
}

/** Appends one log line, keeping the buffer bounded: append, then drop from the front when large. */
internal fun MutableState<String>.addLogText(line: String) {
    // The first line is added without a leading newline.
    val merged = if (value.isEmpty()) line else value + "\n" + line
    // Past 400,000 characters the first 100,000 are cut: a 400,010-character text keeps its last
    // 300,010.
    value = if (merged.length > 400_000) merged.substring(100_000) else merged
}

// Share the last 2000 log lines as text.
fun shareLog(ctx: Context) {
    // Any failure in reading the file or starting the chooser is dropped, so sharing then shows
    // nothing.
    runCatching {
        // The whole file is read before the last 2000 lines are kept.
        val tail = Driver.logFile.readLines().takeLast(2000).joinToString("\n")
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tail),
                null,
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** 状态灯：色点 + 两列说明并排。 */
@Composable
internal fun LightRows(rows: List<Pair<Color, String>>) {
    // Each row holds a dot nudged down to line up with the first text line, then the .p and .m
    // texts splitting the width 45 to 55.
    rows.forEach { (color, key) ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Canvas(Modifier.padding(top = 5.dp).size(10.dp)) { drawCircle(color) }
            BasicText(L10n.t("$key.p"), modifier = Modifier.weight(0.45f).padding(start = 10.dp, end = 8.dp), style = Body)
            BasicText(L10n.t("$key.m"), modifier = Modifier.weight(0.55f), style = Body)
        }
    }
}

// ======================== 关于 ========================

@Composable
fun AboutScreen(onUpdate: () -> Unit = {}) {
    // onUpdate is called only from the update notice, and only while that update has not been
    // given up on.
    val ctx = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 18.dp, end = 22.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        BasicText(L10n.f("about.app", BuildConfig.VERSION_NAME), style = TextStyle(color = Mtc.ink2, fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
        BasicText(L10n.t("about.product"), modifier = Modifier.padding(top = 8.dp), style = Body)
        BasicText(L10n.t("about.support"), modifier = Modifier.padding(top = 18.dp), style = Body)
        BasicText(
            "https://www.vendor.example",
            style = TextStyle(color = Mtc.purple, fontSize = 13.sp),
            modifier = Modifier.padding(top = 4.dp).clickable { openUrl(ctx, "https://www.vendor.example") },
        )
        BasicText(L10n.t("about.warranty"), modifier = Modifier.padding(top = 18.dp), style = Body)

        Spacer(Modifier.height(20.dp))
        Card {
            BasicText(L10n.f("about.app", BuildConfig.VERSION_NAME), style = SectionTitle)
            BasicText(L10n.f("about.app", BuildConfig.VERSION_NAME), style = Body, modifier = Modifier.padding(top = 8.dp))
            // A newer release of the app: offered here (a tap updates), or given up on after its failed tries.
            val upd by AppUpdater.ui.collectAsState()
            // The notice appears only when a newest version name is known and its code is higher
            // than the running build.
            if (upd.newest.isNotEmpty() && upd.newestCode > BuildConfig.VERSION_CODE) {
                // A given-up update is drawn in the bad colour with its tap disabled; otherwise a
                // tap calls onUpdate.
                val gaveUp = upd.gate == UpdateGate.GaveUp
                BasicText(L10n.f(if (gaveUp) "about.upd.failed" else "about.upd.pending", upd.newest),
                    style = TextStyle(color = if (gaveUp) Mtc.bad else Mtc.purple, fontSize = 13.sp),
                    modifier = Modifier.padding(top = 6.dp).clickable(enabled = !gaveUp, onClick = onUpdate))
            }
        }
        Spacer(Modifier.height(14.dp))

        // Support card: the live log and its sharing.
        val showLog = remember { mutableStateOf(false) }
        // showLog lives here in AboutScreen, so the show or hide choice survives recomposition of
        // the card.
        Card { aboutCardContent(ctx, showLog) }
        Spacer(Modifier.height(14.dp))
        // AboutCards.lightsAndKey is passed straight in as the card's ColumnScope content.
        Card(content = AboutCards.lightsAndKey)
        Spacer(Modifier.height(14.dp))

        // 打印机固件
        var showFw by remember { mutableStateOf(false) }
        Card {
            BasicText(L10n.t("firmware.title"), style = SectionTitle)
            BasicText(
                L10n.t("about.link"), style = TextStyle(color = Mtc.purple, fontSize = 13.sp),
                modifier = Modifier.padding(top = 8.dp).clickable { showFw = true },
            )
            // The overlay is composed inside the card only while showFw is true; its close
            // callback resets the flag.
            if (showFw) FirmwareOverlay(onClose = { showFw = false })
        }

        Spacer(Modifier.height(26.dp))
        BasicText("Example Vendor Company", style = Muted)
        BasicText(L10n.t("about.copyright"), modifier = Modifier.padding(top = 4.dp), style = Muted)
    }
}

// Support card of the About screen: log show/hide toggle, log sharing and the log itself.
@Composable
private fun ColumnScope.aboutCardContent(context: android.content.Context, state: MutableState<Boolean>) {
                        // Receives the show or hide flag from AboutScreen; the first button flips
                        // it and the second shares the log.
                        BasicText(L10n.t("about.support.title"), Modifier.padding(bottom = 8.dp),
                            TextStyle(color = Mtc.ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            SmallButton(if (state.value) L10n.t("about.log.hide") else L10n.t("about.log.show"),
                                Modifier.padding(end = 8.dp)) { state.value = !state.value }
                            SmallButton(L10n.t("log.share"), onClick = { shareLog(context) })
                        }
                        // LogView is composed, and starts loading, only while the flag is on.
                        // Hiding it drops the loaded text, so showing it again reloads from the
                        // file.
                        if (state.value) LogView(Modifier.padding(top = 10.dp).fillMaxWidth().height(380.dp))
}

/**
 * Reads the current board value; collectAsState in SettingsScreen is what makes the screen
 * recompose when it changes.
 */
private fun settingsBoardInfo(state: androidx.compose.runtime.State<com.calvetor.np2900w.core.BoardInfo?>) = state.value

internal fun setPairState(state: MutableState<Pair<Double, Double>>, value: Pair<Double, Double>) { state.value = value }

private fun setIntState(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

internal fun setStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setLogText(state: MutableState<String>, value: String) { state.value = value }
