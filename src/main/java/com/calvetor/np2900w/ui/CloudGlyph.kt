package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The cloud outline as a Canvas path in a 24×24 box. */
fun cloudPath(): Path = PathParser().parsePathString(
    "M7,19 L17.5,19 A4.5,4.5 0 0 0 18.2,10.05 A6.2,6.2 0 0 0 6.1,11.2 A3.9,3.9 0 0 0 7,19 Z"
).toPath()

/** Draw the 24-unit cloud (optionally with a plus) scaled from the origin to the canvas width.
 *  [fill], when given, fills it under the outline. */
fun DrawScope.drawCloud(
    color: Color, stroke: Float = 1.9f, fill: Color? = null, plus: Boolean = false,
) {
    // The path lives in a 24-unit box and is scaled by width alone. A canvas taller than it is
    // wide leaves space below the cloud.
    val s = size.width / 24f
    val path = cloudPath()
    withTransform({ scale(s, s, pivot = Offset.Zero) }) {
        // The fill goes first so the outline stays on top of it.
        if (fill != null) drawPath(path, fill)
        // The stroke width is in path units and scales with s. At a 48 px width, 1.9 units is 3.8
        // px.
        drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        if (plus) {
            // The plus is centred at (12.3, 13.9) with arms of 2.5 units each way.
            drawLine(color, Offset(12.3f, 11.4f), Offset(12.3f, 16.4f), stroke, cap = StrokeCap.Round)
            drawLine(color, Offset(9.8f, 13.9f), Offset(14.8f, 13.9f), stroke, cap = StrokeCap.Round)
        }
    }
}

/** A cloud glyph in any color as a composable; [plus] overlays a "+". */
@Composable
fun CloudGlyph(size: Dp = 16.dp, color: Color = Mtc.purple, plus: Boolean = false, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) { drawCloud(color, plus = plus) }
}
