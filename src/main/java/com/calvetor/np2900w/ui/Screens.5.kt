package com.calvetor.np2900w.ui

import android.content.Context
import android.content.DialogInterface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.calvetor.np2900w.app.Settings
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.PlacementInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

private fun toggleFullBleed(settings: Settings, fullBleedFit: MutableState<Boolean>) {
    setFullBleedFit(fullBleedFit, !fullBleedFit.value)
    // Persisted at once, not on save.
    settings.fullBleedFit = fullBleedFit.value
}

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
    // Ignored while a printer write is running.
    if (busy.value) return
    val input = PlacementInput.parse(inputs.toList())
    if (input == null) {
        setStatus(status, "?")
        return
    }
    // Differences under 0.004 mm count as unchanged, so a shift re-read from its two-decimal text
    // does not start a printer write.
    val shiftChanged =
        abs(input.shiftX - shiftValue(shift).first) > 0.004 ||
            abs(input.shiftY - shiftValue(shift).second) > 0.004
    // With no board the shift is kept in settings; with a board it is written only to the printer
    // below.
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
    Log.info(
        input.logLine(darkness.value, fullBleedFit.value) +
            if (info == null) "" else " (shift: printer ${info.serial})",
    )
    setStatus(status, L10n.t("settings.saved"))

    if (info != null && shiftChanged) {
        setBusy(busy, true)
        setStatus(status, L10n.t("settings.cal.saving"))
        // Shift in hundredths of a millimetre, as stored by the printer.
        val dots = Math.round(input.shiftX * 100.0).toInt()
        val lines = Math.round(input.shiftY * 100.0).toInt()
        scope.launch {
            try {
                runCatching { Printer.setEngineShift(info, Platform.usb(), dots, lines) }
                    .onSuccess {
                        // The shown shift changes only after the printer accepted the new values.
                        setShift(shift, Pair(input.shiftX, input.shiftY))
                        Log.info("cal: engine shift saved to printer (X=$dots  Y=$lines)")
                        setStatus(status, L10n.t("settings.cal.saved"))
                    }.onFailure { e ->
                        Log.error("cal: saving the shift to the printer failed (${e.message})")
                        setStatus(status, L10n.t("settings.cal.failed"))
                    }
            } finally {
                // In finally so busy is cleared on failure and on cancellation too.
                setBusy(busy, false)
            }
        }
    }
}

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
    setShift(shift, shownShift(info, settings))
    // Input 0 takes the second shift component and input 1 the first; inputs must hold at least
    // six entries.
    val fields = arrayOf(
        fmt(shiftValue(shift).second),
        fmt(shiftValue(shift).first),
        settings.whitePoint.toString(),
        fmt(settings.printableLeftMm),
        fmt(settings.printableTopMm),
        fmt(settings.fullBleedMarginMm),
    )
    fields.indices.forEach { inputs[it] = fields[it] }
    setFullBleedFit(fullBleedFit, settings.fullBleedFit)
    setDarkness(darkness, settings.darkness)
    Log.info("settings: print settings reset to factory values")
    setStatus(status, L10n.t("settings.reset.done"))
}

@Composable
fun TickSlider(value: Int, min: Int, max: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    // Must be positive; tick and thumb positions divide by it.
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
        for (i in 0..steps) {
            // With a width of 200 px, pad 6 and 4 steps, usable is 188 and tick 1 sits at 6 + 47 =
            // 53 px.
            val tx = pad + usable * i / steps
            drawLine(
                color = Color(0xFFC4C4C4),
                start = Offset(tx, barTop + 8.dp.toPx()),
                end = Offset(tx, barTop + 12.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )
        }
        val thumbX = pad + usable * (value - min) / steps
        val half = 5.5.dp.toPx()
        val topY = barTop - 9.dp.toPx()
        // Pentagon thumb whose point at barTop + 9 dp lies below the bar.
        val path = Path().apply {
            moveTo(thumbX - half, topY)
            lineTo(thumbX + half, topY)
            lineTo(thumbX + half, barTop + 4.dp.toPx())
            lineTo(thumbX, barTop + 9.dp.toPx())
            lineTo(thumbX - half, barTop + 4.dp.toPx())
            close()
        }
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
    // Touches inside the padding clamp to the ends. For example, x = 60 with width 200, pad 6, min
    // 0 and max 4 gives 54 / 188 ≈ 0.29, times 4 is 1.15, which rounds to 1.
    val frac = ((x - padPx).coerceIn(0f, usable)) / usable
    return (min + Math.round(frac * steps)).coerceIn(min, max)
}

// ---------- System print services ----------

fun printServiceEnabled(ctx: Context): Boolean =
    runCatching {
        // A missing setting becomes empty, which counts as enabled.
        val disabled =
            android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                "disabled_print_services",
            ).orEmpty()
        // Substring match of the package name against the whole setting text.
        ctx.packageName !in disabled
    }.getOrDefault(true)

// ---------- Helpers ----------

private fun fmt(v: Double): String =
    if (v == kotlin.math.floor(v)) {
        v.toLong().toString()
    } else {
        // Locale.US keeps '.' as the separator. 2.50 gives "2.5", and 1.001 gives "1.00", which
        // becomes "1".
        String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')
    }
