package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The shared body text style and three small composables: a labelled text field,
// a radio-style row and a check box, all drawn with plain Compose layout and canvas calls.

private val Body = TextStyle(color = Mtc.ink, fontSize = 13.sp)

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicText(label, Modifier.weight(1f).padding(end = 10.dp), style = Body)
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true, textStyle = Body,
            modifier = Modifier.width(96.dp).border(1.dp, Mtc.line, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 8.dp)
        )
    }
}

@Composable
private fun Radio(text: String, on: Boolean, onClick: () -> Unit) {
    // Padding comes before clickable, so it lies outside the touch area.
    Row(Modifier.padding(start = 18.dp, top = 3.dp, bottom = 3.dp).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(16.dp)) {
            // Shrinking the radius by 1dp keeps the 1.3dp stroke, centred on the path, inside the
            // canvas.
            drawCircle(color = if (on) Mtc.purple else Color(0xFF888888), radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(1.3.dp.toPx()))
            // The filled dot's radius is a quarter of the box, 4dp on a 16dp canvas.
            if (on) drawCircle(color = Mtc.purple, radius = size.minDimension / 4)
        }
        BasicText(text, Modifier.padding(start = 8.dp), style = Body)
    }
}

@Composable
private fun CheckBox(on: Boolean) {
    Canvas(Modifier.size(16.dp)) {
        drawRoundRect(color = if (on) Mtc.purple else Color.White, cornerRadius = CornerRadius(3.dp.toPx()))
        // The border is drawn after the fill so the fill cannot cover it.
        drawRoundRect(color = if (on) Mtc.purple else Color(0xFF888888), cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(1.3.dp.toPx()))
        if (on) {
            // The tick is laid out on a 16-unit grid scaled to the canvas width; on a 16dp box s
            // equals 1dp in pixels, so at density 2 the tick runs (7,17) to (13,23) to (25,9).
            val s = size.width / 16f
            drawLine(Color.White, Offset(3.5f * s, 8.5f * s), Offset(6.5f * s, 11.5f * s), strokeWidth = 1.8.dp.toPx())
            drawLine(Color.White, Offset(6.5f * s, 11.5f * s), Offset(12.5f * s, 4.5f * s), strokeWidth = 1.8.dp.toPx())
        }
    }
}
