/*
 * Draws the header row above the print queue: a small purple icon of three rounded strokes, a
 * localized label, and, only when the count is positive, a pill badge showing the count.
 * Everything sits in one vertically centered Row, and the icon is drawn on a Canvas in a 16-unit
 * grid so it scales with its box.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun QueueHeader(count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 16.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // queue icon (three horizontal lines), purple
        Canvas(modifier = Modifier.size(16.dp)) {
            // s maps the 16-unit design grid to pixels; at 16.dp on a density-2 screen the width
            // is 32px, so s is 2 and a y of 4 lands at 8px.
            val s = size.width / 16f
            val color = Mtc.purple
            // The stroke width is scaled by s as well, so the lines keep their proportions at any
            // density.
            val sw = 1.6f * s
            drawLine(
                color = color,
                start = Offset(2.5f * s, 4f * s),
                end = Offset(13.5f * s, 4f * s),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(2.5f * s, 8f * s),
                end = Offset(13.5f * s, 8f * s),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
            // The third line ends at 9.5 rather than 13.5, so it is shorter than the two above it.
            drawLine(
                color = color,
                start = Offset(2.5f * s, 12f * s),
                end = Offset(9.5f * s, 12f * s),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
        }
        BasicText(
            L10n.t("status.queue"),
            modifier = Modifier.padding(start = 8.dp),
            style = TextStyle(color = Mtc.deep, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        )
        // A count of zero or less shows no badge.
        if (count > 0) {
            // widthIn(min = 20.dp) sits between the background and the inner padding, so a single
            // digit still gets a pill at least 20dp wide, while longer numbers widen it.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .background(Mtc.purple, RoundedCornerShape(9.dp))
                    .widthIn(min = 20.dp)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    count.toString(),
                    style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}
