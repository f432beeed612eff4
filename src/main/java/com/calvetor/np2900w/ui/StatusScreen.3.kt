/*
 * Draws two small pieces of the status screen: a rounded, clickable file button and a labelled
 * fact column. The button paints a document-with-down-arrow icon on a Canvas in a 24-unit
 * coordinate space, scaled to its 22.dp size, and can add a text label after it. The fact view
 * stacks an uppercased label over a value, and both can be right-aligned together. Colors come
 * from Mtc, and the casing locale comes from L10n.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Rounded file button: document icon with a down arrow and an optional label. */
@Composable
private fun FileButton(label: String, showLabel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The background and border both use this one shape, so the purple outline follows the white
    // fill exactly.
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = modifier
            .height(40.dp).widthIn(min = 40.dp)
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.purple, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (showLabel) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {            // 24-unit viewBox
            // This converts 24-unit coordinates to pixels. For example, at density 2 the canvas is
            // 44px wide, so s is about 1.83, and the stroke widths scale the same way.
            val s = size.width / 24f
            val st = Stroke(1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // document body (folded corner)
            val body = androidx.compose.ui.graphics.Path().apply {
                moveTo(5f * s, 3f * s); lineTo(14f * s, 3f * s); lineTo(19f * s, 8f * s)
                lineTo(19f * s, 21f * s); lineTo(5f * s, 21f * s); close()
            }
            // The body is filled first and stroked second, so the outline sits on top of the wash
            // fill.
            drawPath(body, Mtc.wash)
            drawPath(body, Mtc.deep, style = st)
            // This path stays open because it is only stroked, drawing the folded-corner crease.
            val fold = androidx.compose.ui.graphics.Path().apply {
                moveTo(14f * s, 3f * s); lineTo(14f * s, 8f * s); lineTo(19f * s, 8f * s)
            }
            drawPath(fold, Mtc.deep, style = st)
            // The shaft ends at y 17.5 and the chevron tip is at 17.8, so the round caps overlap
            // and the arrow looks joined.
            drawLine(Mtc.purple, Offset(12f * s, 10.5f * s), Offset(12f * s, 17.5f * s), 2f * s, StrokeCap.Round)
            drawPath(androidx.compose.ui.graphics.Path().apply {
                moveTo(9f * s, 14.8f * s); lineTo(12f * s, 17.8f * s); lineTo(15f * s, 14.8f * s)
            }, Mtc.purple, style = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        if (showLabel) {
            BasicText(
                text = label,
                modifier = Modifier.padding(start = 6.dp),
                style = TextStyle(color = Mtc.deep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1
            )
        }
    }
}

/** Fact column: tiny uppercase label over a value. */
@Composable
private fun FactView(fact: Fact, right: Boolean = false) {
    // A single flag sets both the text alignment and the column alignment, so the label and value
    // always line up on the same side.
    val align = if (right) TextAlign.End else TextAlign.Start
    Column(
        modifier = Modifier.padding(bottom = 9.dp).widthIn(max = 210.dp),
        horizontalAlignment = if (right) Alignment.End else Alignment.Start
    ) {
        // Uppercasing uses L10n.locale rather than the default, so locale-specific case rules
        // apply to the label.
        BasicText(
            text = fact.label.uppercase(L10n.locale),
            style = TextStyle(
                color = Mtc.factLabel,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = align
            ),
            maxLines = 1
        )
        // Only the value gets an ellipsis. A long label is clipped at one line within the 210dp
        // maximum width.
        BasicText(
            text = fact.value,
            modifier = Modifier.padding(top = 1.dp),
            style = TextStyle(
                color = fact.color ?: Mtc.factValue,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = align
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
