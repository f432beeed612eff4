package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.NoticeCenter
import kotlin.math.min

@Composable
private fun JobRow(record: JobRecord, onCancel: (String) -> Unit) {
    RowShell(true) {
        Box(Modifier.width(38.dp), contentAlignment = Alignment.TopStart) {
            Box(Modifier.size(26.dp).background(Color(0xFFEFE9F0), CircleShape), contentAlignment = Alignment.Center) {
                // Document glyph defined on a 16x20 viewport, scaled to fit the canvas
                Canvas(Modifier.size(12.dp, 14.dp)) {
                    val path = PathParser()
                        .parsePathString("M6 2h8l4 4v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2zm7 1v4h4")
                        .toPath()
                    // Example: at one pixel per dp the canvas is 12x14, so scale is min(0.75, 0.7)
                    // = 0.7 and the glyph keeps its aspect ratio.
                    val scale = min(size.width / 16f, size.height / 20f)
                    // The glyph's top-left sits at (4, 2) in path units. The shift is applied
                    // before scaling, so it is multiplied by scale to land that corner on the
                    // canvas origin.
                    drawContext.transform.translate(-4f * scale, -2f * scale)
                    drawContext.transform.scale(scale, scale, Offset.Zero)
                    drawPath(path, Mtc.deep)
                    // This undoes only the scale. The translation stays in effect for the rest of
                    // this draw block.
                    drawContext.transform.scale(1f / scale, 1f / scale, Offset.Zero)
                }
            }
        }
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            BasicText(
                record.name, style = TextStyle(color = Mtc.ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            val needsAction = NoticeCenter.needsHand(record.stateKey)
            // Order matters. A job needing user action shows its state and any page count first.
            // Active jobs with a known page total show progress. A message is shown otherwise,
            // except "job.canceling", which falls through to the plain state label.
            val prog = when {
                needsAction -> "${short_(L10n.t(record.stateKey))}${if (record.pages > 0) "  ·  " + L10n.f("status.pages", record.pagesPrinted, record.pages) else ""}"
                (record.state == JobState.Printing || record.state == JobState.Sending || record.state == JobState.Held) && record.pages > 0 ->
                    L10n.f("status.pages", record.pagesPrinted, record.pages)
                record.messageKey.isNotEmpty() && record.messageKey != "job.canceling" -> L10n.t(record.messageKey)
                else -> L10n.t("job.${record.state.name.lowercase()}")
            }
            BasicText(
                prog, modifier = Modifier.padding(top = 1.dp),
                style = TextStyle(color = if (needsAction) Mtc.amberText else Mtc.muted, fontSize = 12.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Cancel stays disabled while a cancel is in flight, so repeated taps do not resend it.
        SmallButton(L10n.t("job.cancel"), enabled = record.messageKey != "job.canceling") { onCancel(record.id) }
    }
}

@Composable
private fun FailedJobRow(record: JobRecord, onRetry: (JobRecord) -> Unit, onDismiss: (String) -> Unit) {
    RowShell(false, Color(0xFFF1C4BE)) {
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            BasicText(
                record.name, style = TextStyle(color = Mtc.ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The failure reason prefers the message, then the state text, then a generic
            // fallback.
            val reason = when {
                record.messageKey.isNotEmpty() -> L10n.t(record.messageKey)
                record.stateKey.isNotEmpty() -> short_(L10n.t(record.stateKey))
                else -> L10n.t("job.failed")
            }
            BasicText(
                reason, modifier = Modifier.padding(top = 1.dp),
                style = TextStyle(color = Mtc.red, fontSize = 12.sp), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Retry receives the whole record, while Dismiss needs only its id.
        SmallButton(L10n.t("job.retry")) { onRetry(record) }
        Spacer(Modifier.width(6.dp))
        SmallButton(L10n.t("actions.dismiss")) { onDismiss(record.id) }
    }
}
