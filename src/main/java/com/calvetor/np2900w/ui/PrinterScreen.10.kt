package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.FwUi
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.MachineState
import java.util.Calendar

private val Ink = Color(0xFF2A2A2A)

@Composable
private fun PrinterRows(info: BoardInfo?, state: MachineState, jobs: List<JobRecord>, fwUi: FwUi) {
    val s = Driver.settings
    // Start of the current day, used to count today's jobs.
    val midnight = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis
    // Midnight comes from the device's default time zone and is recomputed on every composition.
    // Any job with created at or after it counts as today, including a future timestamp.
    val today = jobs.filter { it.created >= midnight }
    SpecLine(L10n.t("spec.model"), "NP2900W")
    // Without board info, the serial falls back to the stored setting.
    SpecLine(L10n.t("spec.serial"), info?.serial ?: s.printerSerial)
    FirmwareLine(info, fwUi)
    SpecLine(L10n.t("spec.pages"), if (info == null) "–" else
        L10n.f("spec.pages.fmt", L10n.number(info.pagesPrinted)))
    // A board that is ready and not updating shows "ready"; anything else shows the shortened
    // machine state.
    SpecLine(
        L10n.t("spec.engine"),
        if (info == null) L10n.t("state.offline")
        else StatusLogic.engineLine(
            if (info.ready && !info.updating) L10n.t("state.ready") else StatusLogic.short(L10n.state(state)),
            info.engineStatus),
    )
    // Timp de funcționare.
    SpecLine(L10n.t("spec.uptime"), if (info != null) uptime(info.uptimeSeconds) else "–")
    SpecLine(L10n.t("spec.today"), L10n.f("printer.today.fmt", today.size, today.sumOf { it.pagesPrinted }),
        last = true)
}

@Composable
private fun SpecLine(
    label: String, value: String, last: Boolean = false, bars: Int = -1,
    valueColor: Color = Ink, trailing: (@Composable () -> Unit)? = null,
) {
    Column {
        Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicText(label, Modifier.padding(end = 10.dp), maxLines = 1,
                style = TextStyle(color = Mtc.muted, fontSize = 12.5.sp))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically) {
                // Signal bars are drawn only for a non-negative count, so the default of -1 hides
                // them.
                if (bars >= 0) SignalBars(bars)
                // Weight without fill lets a long value shrink and ellipsize while a short one
                // stays at its natural width, right-aligned beside the bars.
                BasicText(value, Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = valueColor, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End))
            }
            trailing?.invoke()
        }
        // The divider is left out under the last row.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(Mtc.line))
    }
}
