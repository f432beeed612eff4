package com.calvetor.np2900w.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.RemotePrinter

// Dismisses the rename dialog unless it is busy.
private fun dismissIfIdle(onDismiss: () -> Unit, busy: MutableState<Boolean>) { if (!busy.value) onDismiss() }

// ── Printer picker (Overview) ────────────────────────────────────────────────
// Lists the found local boards and the cloud printers, with a reload button
// and a row for adding a new printer.
@Composable
fun PickerList(
    list: List<BoardInfo>,
    cloud: List<RemotePrinter>,
    mine: String,
    sweeping: Boolean,
    onReload: () -> Unit,
    onAdd: () -> Unit,
    onCloud: (RemotePrinter) -> Unit,
    onForgetCloud: (RemotePrinter) -> Unit,
    onPick: (BoardInfo) -> Unit,
) {
    // Shadow, background and border share this shape so their corners line up.
    val shape = RoundedCornerShape(12.dp)

    // Spinning state for the reload arrow
    val spin = rememberInfiniteTransition(label = "spin").animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), label = "a")

    // The padding before the shadow keeps room at the end, and the inner 6.dp padding sits inside
    // the border.
    Column(
        Modifier.padding(end = 30.dp)
            .widthIn(min = 300.dp, max = 560.dp)
            .shadow(10.dp, shape, ambientColor = Mtc.deep, spotColor = Mtc.deep)
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.cardLine, shape)
            .padding(6.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The scanning prefix comes before the count, and the whole label is uppercased with
            // L10n.locale so case rules follow the app language.
            val reloadTxt = buildString {
                if (sweeping) append(L10n.t("printer.scanning") + "  ·  ")
                append(
                    when {
                        // A non-empty cloud list takes precedence, so both counts are shown even
                        // when no local board was found; "not found" appears only when both lists
                        // are empty.
                        cloud.isNotEmpty() -> L10n.f("printer.found.cloud", list.size, cloud.size)
                        list.isEmpty() -> L10n.t("printer.notfound")
                        else -> L10n.f("printer.found", list.size)
                    }
                )
            }.uppercase(L10n.locale)
            BasicText(reloadTxt, Modifier.weight(1f), TextStyle(color = Mtc.factLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
            // The button stays clickable while sweeping, and the semantics label names it because
            // the glyph has no text.
            Box(
                Modifier.padding(start = 12.dp, end = 4.dp).size(28.dp).border(1.4.dp, Mtc.purple, CircleShape).clickable { onReload() }
                    .semantics { contentDescription = L10n.t("printer.reload") },
                contentAlignment = Alignment.Center
            ) {
                // The animation runs all the time, but its angle is used only while sweeping, so
                // the arrow snaps back to 0° when the sweep ends.
                Canvas(Modifier.size(13.dp).rotate(if (sweeping) spin.value else 0f)) { reloadGlyph(Mtc.purple) }
            }
        }
        // Serials are matched to mine ignoring case, so a local board and a cloud printer with the
        // same serial are both marked.
        list.forEach { info ->
            ChoiceRow(info, info.serial.equals(mine, ignoreCase = true)) { onPick(info) }
        }
        cloud.forEach { rp ->
            val active = rp.serial.equals(mine, ignoreCase = true)
            // The forget callback comes before the pick callback.
            CloudRow(rp, active, { onForgetCloud(rp) }, { onCloud(rp) })
        }

        // ── Single neutral "add a new one" row ───────────────────────────
        Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(1.dp).background(Mtc.line))   // divider line
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp).clickable { onAdd() }.padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(34.dp).background(Mtc.wash, RoundedCornerShape(10.dp)).border(1.dp, Mtc.cardLine, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { CloudGlyph(22.dp, Mtc.purple, true) }
            BasicText(L10n.t("picker.add"), Modifier.padding(start = 12.dp), TextStyle(color = Mtc.purple, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}
