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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.MachineState

private val Ink = Color(0xFF2A2A2A)
private val ChipWifi = Color(0xFF2B6CB0)

/**
 * One selectable printer row: icon, name and serial, a Wi-Fi chip with the IP,
 * the printer's short status, and an "In Use" tag on the current printer.
 */
@Composable
private fun ChoiceRow(
    info: BoardInfo,
    current: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(9.dp)
    val name = Driver.directory.nameOf(info.serial, info)
    // Modifier order matters: the outer 1dp padding leaves a gap outside the highlight between
    // rows, clickable follows background so the tap area covers the whole tinted shape, and the
    // inner padding stays inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (current) Color(0xFFF6ECF6) else Color.Transparent, shape)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .background(if (current) Mtc.purple else Color(0xFFEFE6F0), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { PrinterGlyph(18.dp, if (current) Color.White else Mtc.deep) }
        // weight(1f) gives the text column only the width left after the icon and the optional
        // tag, so long text ellipsizes instead of pushing the "In Use" pill off the row.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // Name and serial share one line, so when space runs out the ellipsis cuts the serial
            // first, then the name.
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)) {
                        append(name)
                    }
                    withStyle(SpanStyle(color = Mtc.muted, fontSize = 11.5.sp)) {
                        append("   ${info.serial}")
                    }
                },
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Wi-Fi chip with the printer's IP, followed by its status dot and short status text.
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier
                        .background(ChipWifi.copy(alpha = 0.11764706f), RoundedCornerShape(8.dp))
                        .padding(start = 7.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Canvas(Modifier.padding(end = 5.dp).size(width = 12.dp, height = 11.dp)) {
                        wifiArcs(this, ChipWifi, 1.8f)
                    }
                    // The IP text has no ellipsis, so when space is short the status text after it
                    // is what gets cut.
                    BasicText(
                        text = "Wi-Fi  " + info.ip,
                        style = TextStyle(color = ChipWifi, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1, softWrap = false,
                    )
                }
                // The state is rebuilt from info on every recomposition, so the dot and text
                // follow the latest info.
                val st = MachineState.from(info)
                Box(Modifier.padding(start = 10.dp).size(8.dp).background(StatusLogic.accentOf(heroOf(st.severity)), CircleShape))
                BasicText(
                    text = StatusLogic.short(L10n.state(st)),
                    style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
        // The currently-selected printer carries an "In Use" tag.
        if (current) {
            Box(Modifier.padding(start = 12.dp)) {
                Pill(L10n.t("printer.inuse"), Mtc.good)
            }
        }
    }
}
