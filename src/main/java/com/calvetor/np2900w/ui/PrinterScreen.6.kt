package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemotePrinter

private val Ink = Color(0xFF2A2A2A)

@Composable
private fun CloudRow(printer: RemotePrinter, inUse: Boolean, onForget: () -> Unit, onSelect: () -> Unit) {
    // With no live result, live is null: the directory gets null info and the status falls through
    // to RemoteText.leftLine.
    val live = Driver.remote.last(printer.id)
    // Friendly alias / model first; SN secondary. When the directory has
    // nothing better than the serial, fall back to the printer's own name.
    var title = Driver.directory.nameOf(printer.serial, live?.info)
    // The serial match ignores case. An empty printer name leaves the serial as the title.
    if (title.equals(printer.serial, ignoreCase = true) && printer.name.isNotEmpty()) title = printer.name

    // Modifier order matters: the outer 1dp padding sits outside the highlight and leaves a gap
    // between rows, while the inner padding is inside both the highlight and the click area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (inUse) Color(0xFFF6ECF6) else Color.Transparent, RoundedCornerShape(9.dp))
            .clickable(onClick = onSelect)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon chip with the printer glyph.
        Box(
            Modifier.size(34.dp).background(if (inUse) Mtc.purple else Color(0xFFEFE6F0), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { PrinterGlyph(18.dp, if (inUse) Color.White else Mtc.deep) }
        // The weight lets this column take the leftover width, so the pill and forget button keep
        // their size.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // Name leads in bold; the serial follows, small and dim.
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)) { append(title) }
                    // The three spaces keep the serial apart on the same line. Since it is
                    // appended last, the single-line ellipsis cuts the serial before the title.
                    withStyle(SpanStyle(color = Mtc.muted, fontSize = 11.5.sp)) { append("   ${printer.serial}") }
                },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A fixed MTC Cloud chip marks the row as remote; reachability is
            // the status line beside it.
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .background(Mtc.deep.copy(alpha = 0.11764706f), RoundedCornerShape(8.dp))
                        .padding(start = 7.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CloudGlyph(13.dp, Mtc.deep, modifier = Modifier.padding(end = 4.dp))
                    BasicText("MTC Cloud", style = TextStyle(color = Mtc.deep, fontSize = 11.sp, fontWeight = FontWeight.SemiBold), maxLines = 1)
                }
                // Lost is checked first, so a lost printer reads as lost even when its last live
                // result is an offline failure. Otherwise RemoteText.leftLine supplies both the
                // text and the color.
                val (statusText, statusColor) = when {
                    printer.lost -> L10n.t("picker.cloud.lost") to Mtc.bad
                    // A known-offline printer is shown muted rather than as an error.
                    live?.why is RemoteOfflineException -> L10n.t("picker.cloud.offline") to Mtc.muted
                    else -> RemoteText.leftLine(printer)
                }
                BasicText(statusText, style = TextStyle(color = statusColor, fontSize = 11.5.sp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 10.dp))
            }
        }
        if (inUse) Box(Modifier.padding(start = 12.dp)) { Pill(L10n.t("printer.inuse"), Mtc.good) }
        // Forget button.
        Box(
            Modifier.padding(start = 8.dp).size(28.dp).clickable(onClick = onForget)
                .semantics { contentDescription = L10n.t("remote.mine.forget") },
            contentAlignment = Alignment.Center,
        ) {
            // Two diagonal strokes form the X.
            Canvas(Modifier.size(9.dp)) {
                // The 9dp X sits in a 28dp clickable box, so the touch area is larger than the
                // glyph.
                drawLine(Mtc.muted, Offset(0f, 0f), Offset(size.width, size.height), 1.4.dp.toPx(), cap = StrokeCap.Round)
                drawLine(Mtc.muted, Offset(size.width, 0f), Offset(0f, size.height), 1.4.dp.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}
