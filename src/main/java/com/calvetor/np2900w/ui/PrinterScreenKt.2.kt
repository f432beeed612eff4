package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws a clockwise reload arrow: an open arc with an arrow head at its top-right end,
// laid out on a 24-unit grid scaled to the draw area's width.
private fun DrawScope.reloadGlyph(color: Color) {
    // Only the width sets the scale, so a non-square area still draws a square glyph sized to its
    // width.
    val s = size.width / 24f
    // Stroke width is about 2.26 grid units: 2.2 × 24 / 13 / 1.8 ≈ 2.256, so a 48 px area (s = 2)
    // gives about 4.5 px.
    val sw = 2.2f * s * 24f / 13f / 1.8f
    val pad = 4f * s
    val dim = 16f * s
    // arc sweeping most of a circle, leaving a gap where the arrow head sits
    drawArc(
        color = color,
        startAngle = -45f,
        sweepAngle = 315f,
        useCenter = false,
        topLeft = Offset(pad, pad),
        size = Size(dim, dim),
        style = Stroke(width = sw, cap = StrokeCap.Round)
    )
    // arrow head at the top-right end of the arc
    val tip = Path().apply {
        moveTo(20f * s, 3f * s)
        lineTo(20f * s, 8f * s)
        lineTo(15f * s, 8f * s)
    }
    drawPath(tip, color,
        style = Stroke(width = sw, cap = StrokeCap.Round))
}

/** Signal strength indicator — 4 rising bars, the first [level] filled in the level's colour. */
@Composable
private fun SignalBars(level: Int) {
    // Levels above 4 take the "good" colour and fill all bars; 0 or negative fills none.
    val fill = when (level) {
        4, 3 -> Mtc.good
        2    -> Color(0xFF8AA82E)
        1    -> Mtc.busy
        else -> Mtc.bad
    }
    Canvas(Modifier.padding(end = 8.dp).size(width = 22.dp, height = 14.dp)) {
        val barW = 3.5f.dp.toPx()
        val gap = 2f.dp.toPx()
        val corner = 1f.dp.toPx()
        for (i in 0 until 4) {
            // Bars are 4, 7, 10 and 13 dp tall and 20 dp wide in total, so all four fit the 22 ×
            // 14 dp canvas.
            val h = (4 + i * 3f).dp.toPx()
            drawRoundRect(
                color = if (i < level) fill else Mtc.line,
                topLeft = Offset(i * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(corner, corner)
            )
        }
    }
}
