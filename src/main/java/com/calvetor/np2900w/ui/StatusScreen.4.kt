/*
 * Draws one row of a job status display: a rounded progress bar painted on a Canvas in the model's
 * accent colour, an optional right-aligned page count, and an optional cancel button. The fill
 * width comes from the model's fraction, or spans the whole track when the job is indeterminate.
 * While barMoving is set, a looping animated value slides a lighter band across the fill;
 * otherwise the fill has a fixed gradient.
 */
package com.calvetor.np2900w.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Progress bar row: the bar fill, the page count, and the cancel button.
@Composable private fun ProgressRow(model: StatusModel, onCancel: (String) -> Unit) {
    // Sweep offset from -1 to 1, moving a highlight across the fill while the bar is moving.
    val inf = rememberInfiniteTransition(label = "bar")
    // The transition keeps running even when barMoving is false, and s jumps back to -1 every 1800
    // ms.
    val s by inf.animateFloat(
        -1f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "s",
    )
    // An indeterminate job ignores fraction and fills the whole track.
    val frac = if (model.indeterminate) 1f else model.fraction
    Row(Modifier.padding(top = 12.dp).widthIn(max = 540.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.weight(1f).height(10.dp)) {
            // Half the height as the radius gives round ends, so a 10dp bar has 5dp corners.
            val r = CornerRadius(size.height / 2)
            // faint track
            drawRoundRect(model.accent.copy(alpha = 0.13333334f), cornerRadius = r)
            // For example, a 400px track at fraction 0.25 gives a 100px fill.
            val fw = size.width * frac
            // At zero width only the track is drawn.
            if (fw > 0f) {
                // An indeterminate bar is drawn with a fainter fill.
                val a = if (model.indeterminate) 0.45f else 1f
                val brush = if (model.barMoving) {
                    val lit = Mtc.lighten(model.accent, 0.45f)
                    // The gradient spans fw pixels from off, so the band's centre sits at off +
                    // fw/2. With fw = 100, s = -1 puts it at -50, s = 0 at 50 and s = 1 at 150,
                    // outside the fill on both ends.
                    val off = s * fw
                    Brush.horizontalGradient(
                        0f to model.accent, 0.38f to model.accent, 0.5f to lit,
                        0.62f to model.accent, 1f to model.accent,
                        startX = off, endX = off + fw)
                } else {
                    // The gradient is stretched over the fill only, so it ends in the full accent
                    // colour at the fill's edge.
                    Brush.horizontalGradient(
                        listOf(Mtc.lighten(model.accent, 0.2f), model.accent),
                        startX = 0f, endX = fw)
                }
                drawRoundRect(brush = brush, size = Size(fw, size.height),
                    cornerRadius = r, alpha = a)
            }
        }
        // An empty page text leaves out the label and its 12dp gap.
        if (model.pagesText.isNotEmpty()) {
            BasicText(model.pagesText,
                Modifier.padding(start = 12.dp).widthIn(min = 64.dp),
                TextStyle(color = Mtc.ink2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End),
                maxLines = 1)
        }
        // The button appears only when cancelId is set, and it passes that same id to onCancel.
        model.cancelId?.let { jobId ->
            SmallButton(L10n.t("job.cancel"), Modifier.padding(start = 12.dp),
                enabled = model.cancelEnabled) { onCancel(jobId) }
        }
    }
}
