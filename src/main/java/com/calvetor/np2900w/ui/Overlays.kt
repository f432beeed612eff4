package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Round header button showing a list icon (jobs) or a bell icon, with an optional count badge.
@Composable
fun HeaderButton(kind: Panel, count: Int, badge: Color, size: Dp, onClick: () -> Unit) {
    // This is 4dp wider than the circle, leaving a 2dp ring that is still clickable and that the
    // badge sits over.
    Box(
        Modifier.size(size + 4.dp).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier.size(size).background(Color.White, CircleShape).border(1.dp, Color(0x5A5E185B), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Canvas(Modifier.size(size * 0.50f)) {
                // Icons are designed on a 24x24 grid
                val s = this.size.width / 24f
                if (kind == Panel.Jobs) {
                    // The stroke is 2.4 grid units: 4.8px at s = 2. Round caps extend each line
                    // end by half that.
                    val stroke = s * 2.4f
                    drawLine(Mtc.deep, Offset(3f * s, 5f * s), Offset(21f * s, 5f * s), stroke, cap = StrokeCap.Round)
                    drawLine(Mtc.deep, Offset(3f * s, 12f * s), Offset(21f * s, 12f * s), stroke, cap = StrokeCap.Round)
                    drawLine(Mtc.deep, Offset(3f * s, 19f * s), Offset(15f * s, 19f * s), stroke, cap = StrokeCap.Round)
                } else {
                    val m = PathParser()
                        .parsePathString(BELL_GLYPH).toPath()
                    // The bell path is in 24-grid units, so the canvas is scaled by s before
                    // drawing; a 48px canvas gives s = 2.
                    drawContext.transform.scale(s, s, Offset.Zero)
                    drawPath(m, Mtc.deep)
                    // Undoing the scale puts the transform back for anything drawn after this in
                    // the scope.
                    drawContext.transform.scale(1f / s, 1f / s, Offset.Zero)
                }
            }
        }
        // A count of zero or less shows no badge.
        if (count > 0) {
            // The 16dp minimum in both directions with 8dp corners makes one digit a circle; "9+"
            // stretches it into a pill.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(2.dp, (-1).dp)
                    .heightIn(min = 16.dp)
                    .widthIn(min = 16.dp)
                    .background(badge, RoundedCornerShape(8.dp))
                    .border(1.5.dp, Color.White, RoundedCornerShape(8.dp))
                    .padding(horizontal = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                // Counts above 9 show "9+", so the badge never grows past two characters.
                BasicText(
                    if (count > 9) "9+" else "$count",
                    style = TextStyle(color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

// Runs block with the drawing scaled by k around the origin, then undoes the scale.
private fun DrawScope.scaleIt(k: Float, block: DrawScope.() -> Unit) {
    drawContext.transform.scale(k, k, Offset.Zero)
    block()
    // Reversing with 1/k restores the earlier scale for later drawing.
    drawContext.transform.scale(1f / k, 1f / k, Offset.Zero)
}

private const val BELL_GLYPH =
    "M12 22a2.4 2.4 0 0 0 2.4-2.2h-4.8A2.4 2.4 0 0 0 12 22zm7-6.2V11a7 7 0 0 0-5.4-6.8V3.4a1.6 1.6 0 0 0-3.2 0v.8A7 7 0 0 0 5 11v4.8L3 18v1h18v-1z"
