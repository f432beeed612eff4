/*
 * Draws a rounded white card with a shadow that lists queue entries, and shows an empty state when
 * there is nothing to list. When `queue` is empty and `more` is zero, it shows a centred circle
 * holding a hand-drawn tray icon, with a localized caption under it. Otherwise it shows a
 * scrolling column with one `QueueRow` per entry, then a localized line with the `more` count.
 * `onCancel` is passed unchanged to every row.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as both the ambient and the spot colour of the card's shadow.
 */
private val Shadow = Color(0xFF5E185B)

@Composable
private fun QueueList(
    queue: List<QueueLine>,
    more: Int,
    modifier: Modifier,
    onCancel: (String) -> Unit,
) {
    // The shadow, background and border share one 12.dp shape so their corners match. Because the
    // elevation is above zero, `shadow` also clips the modifiers and content that follow it to
    // that shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                4.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = Shadow,
                spotColor = Shadow,
            )
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.2.dp, Mtc.cardLine, RoundedCornerShape(12.dp)),
    ) {
        // Both tests must hold. An empty `queue` with `more` = 3 takes the list branch and shows
        // only the "more" line.
        if (queue.isEmpty() && more == 0) {
            // Empty-state illustration + caption.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .size(46.dp)
                        .background(Mtc.tint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.size(22.dp)) {
                        // `s` scales a 22-unit design grid to the canvas width in pixels. A 22.dp
                        // canvas at density 2.0 is 44 px wide, so `s` = 2.0.
                        val s = size.width / 22f
                        val stroke = Color(0xFFB3A6B6)
                        // Tray outline plus its inner slot, drawn as one stroked path.
                        val tray = Path().apply {
                            // The closed outline has a top edge from x=6 to x=16 at y=4. It slants
                            // out to both sides at y=12 and drops to a flat bottom at y=18.
                            moveTo(2f * s, 12f * s)
                            lineTo(6f * s, 4f * s)
                            lineTo(16f * s, 4f * s)
                            lineTo(20f * s, 12f * s)
                            lineTo(20f * s, 18f * s)
                            lineTo(2f * s, 18f * s)
                            close()
                            // A second open subpath runs across at y=12 and dips to y=14.5 between
                            // x=9 and x=13, which draws the inner slot.
                            moveTo(2f * s, 12f * s)
                            lineTo(7.5f * s, 12f * s)
                            lineTo(9f * s, 14.5f * s)
                            lineTo(13f * s, 14.5f * s)
                            lineTo(14.5f * s, 12f * s)
                            lineTo(20f * s, 12f * s)
                        }
                        // The stroke width also scales with `s`, so the icon keeps its proportions
                        // at any density.
                        drawPath(tray, stroke, style = Stroke(1.7f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                BasicText(
                    L10n.t("status.queue.empty"),
                    Modifier.padding(top = 10.dp),
                    TextStyle(color = Mtc.muted, fontSize = 12.5.sp),
                )
            }
        } else {
            // `padding` comes after `verticalScroll`, so the 8.dp inset scrolls with the rows
            // instead of staying fixed at the card edge.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
            ) {
                for (q in queue) QueueRow(q, onCancel)
                // The line appears only for positive counts, so zero or negative values add
                // nothing after the rows.
                if (more > 0) {
                    BasicText(
                        L10n.f("status.more", more),
                        Modifier.padding(start = 46.dp, top = 2.dp, bottom = 8.dp),
                        TextStyle(color = Mtc.muted, fontSize = 12.sp),
                    )
                }
            }
        }
    }
}
