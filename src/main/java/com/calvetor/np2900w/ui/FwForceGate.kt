/*
 * Renders a blocking firmware update screen entirely from one FwForceLook value and an update
 * callback, keeping no state beyond remembered scroll and interaction sources. The look decides
 * which parts appear. pct picks between no bar, an indeterminate bar, or a determinate bar with a
 * percentage. state adds a status line, bad recolors that line and swaps the button label, and
 * button decides whether onUpdate is reachable at all.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The firmware-force full-screen gate. A white rounded card with the purple
 * update-icon badge, the title/copy, the determinate or indeterminate burn
 * progress bar with percentage, the state line, and the purple update button.
 * The backdrop is a full-screen box that swallows every click.
 */
@Composable
fun FwForceGate(look: FwForceLook, onUpdate: () -> Unit, modifier: Modifier = Modifier) {
    // The empty onClick with no indication swallows every tap without a ripple, so nothing beneath
    // the gate receives it. The background comes before padding so the tint reaches the screen
    // edges.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color(0xF2F7F2F7))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One shape is shared by the background and the border so the fill and outline corners
        // match.
        val card = RoundedCornerShape(16.dp)
        // widthIn caps the card at 460.dp, and fillMaxWidth then stretches it to the smaller of
        // that cap or the available width. The background and border sit before verticalScroll, so
        // the outline stays fixed while the content scrolls. The inner padding comes after the
        // scroll and moves with the content.
        Column(
            modifier =
                Modifier
                    .widthIn(max = 460.dp)
                    .fillMaxWidth()
                    .background(Color.White, card)
                    .border(1.2.dp, Mtc.cardLine, card)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Purple badge with an arrow rising out of a tray.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(Mtc.purple, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(26.dp)) {
                    // The coordinates below use a 24-unit grid scaled by s. At a width of 26 px, s
                    // is about 1.083, so the stroke is about 2.6 px and the shaft runs from y 18.4
                    // px up to 5.4 px.
                    val s = size.width / 24f
                    val stroke = Stroke(
                        width = 2.4f * s,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    )
                    // The path has three subpaths: the shaft, an arrowhead meeting the shaft top
                    // at (12, 5), and the tray line. Each starts with moveTo so they are not
                    // joined.
                    val p = Path().apply {
                        moveTo(12f * s, 17f * s)
                        lineTo(12f * s, 5f * s)
                        moveTo(6.5f * s, 10.5f * s)
                        lineTo(12f * s, 5f * s)
                        lineTo(17.5f * s, 10.5f * s)
                        moveTo(4f * s, 20.5f * s)
                        lineTo(20f * s, 20.5f * s)
                    }
                    drawPath(p, Color.White, style = stroke)
                }
            }
            BasicText(
                L10n.t("fw.force.title"),
                modifier = Modifier.padding(top = 14.dp),
                style = TextStyle(color = Mtc.deep, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            )
            // An empty version string becomes a question mark so the formatted body never shows a
            // blank slot. The arguments are passed in the order name, current, newest.
            BasicText(
                L10n.f("fw.force.body", look.name, look.current.ifEmpty { "?" }, look.newest.ifEmpty { "?" }),
                modifier = Modifier.padding(top = 10.dp),
                style = TextStyle(color = Mtc.ink, fontSize = 14.5.sp, textAlign = TextAlign.Center),
            )
            // A null pct hides the whole progress row.
            look.pct?.let { pct ->
                Row(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A negative pct selects the indeterminate animation. Zero or above draws a
                    // determinate bar, with values over 100 clamped, so 130 fills the bar
                    // completely.
                    if (pct >= 0) {
                        LinearProgressIndicator(
                            progress = { pct.coerceIn(0, 100) / 100f },
                            modifier = Modifier.weight(1f).height(6.dp),
                            color = Mtc.purple,
                            trackColor = Mtc.wash,
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier.weight(1f).height(6.dp),
                            color = Mtc.purple,
                            trackColor = Mtc.wash,
                        )
                    }
                    // The label uses the unclamped pct and appears only in the determinate case.
                    // With 130, the bar is full while the text reads 130%.
                    if (pct >= 0) {
                        BasicText(
                            "${pct}%",
                            modifier = Modifier.padding(start = 10.dp),
                            style = TextStyle(color = Mtc.deep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
            // The status line appears only when state is non-null, and bad switches its color from
            // Mtc.deep to Mtc.bad.
            look.state?.let {
                BasicText(
                    it,
                    modifier = Modifier.padding(top = 12.dp),
                    style = TextStyle(color = if (look.bad) Mtc.bad else Mtc.deep, fontSize = 13.5.sp, textAlign = TextAlign.Center),
                )
            }
            // When button is false, no element calls onUpdate, so the screen offers no action.
            if (look.button) {
                val btn = RoundedCornerShape(10.dp)
                Row(
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .fillMaxWidth()
                        .height(46.dp)
                        .background(Mtc.purple, btn)
                        .border(1.2.dp, Mtc.deep, btn)
                        .clickable(onClick = onUpdate),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bad flag that recolors the state line also picks the retry label. The
                    // callback is onUpdate either way.
                    BasicText(
                        L10n.t(if (look.bad) "fw.force.retry" else "fw.force.update"),
                        style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}
