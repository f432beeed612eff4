/*
 * Renders one print-queue entry as a rounded card row: a numbered badge, a one-line owner and
 * job-name label with an optional page-count line, a tag pill and, when the entry has a cancel id,
 * a cancel button that passes that id to the callback. Entries with mine set get the tint fill, a
 * purple-toned border and a purple badge with white digits.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out one print job line with its number, owner, name, page count, tag
// and an optional cancel button.
@Composable
private fun QueueRow(line: QueueLine, onCancel: (String) -> Unit) {
    // One shape is shared by background and border, so the fill and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters: the first padding adds spacing outside the card, and the inner
    // padding comes after heightIn, so the 50 dp minimum includes that inset.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
            .background(if (line.mine) Mtc.tint else Color.White, shape)
            .border(1.dp, if (line.mine) Color(0xFFE3CFE2) else Mtc.line, shape)
            .heightIn(min = 50.dp).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 38 dp slot keeps the text column aligned across rows whatever the number's
        // width.
        Box(Modifier.width(38.dp)) {
            Box(
                Modifier.size(26.dp).background(
                    if (line.mine) Mtc.purple else Color(0xFFEFE9F0), CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    "${line.n}",
                    style = TextStyle(
                        color = if (line.mine) Color.White else Mtc.deep,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        // weight(1f) gives this column the space left after the badge, pill and button, so the
        // label is what gets ellipsized.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(line.who) }
                    // The separator and name are added only for a non-empty name, so a nameless
                    // job shows just the owner.
                    if (line.name.isNotEmpty()) {
                        withStyle(SpanStyle(color = Mtc.mutedRow)) { append("  —  ") }
                        append(line.name)
                    }
                },
                style = TextStyle(color = Mtc.ink, fontSize = 13.5.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The page line is left out for zero or negative counts.
            if (line.pages > 0) {
                BasicText(
                    StatusLogic.pageCount(line.pages),
                    modifier = Modifier.padding(top = 1.dp),
                    style = TextStyle(color = Mtc.muted, fontSize = 12.sp),
                )
            }
        }
        Pill(line.tag, Mtc.gray)
        // The button appears only for a non-null cancelId and is disabled while canceling is set.
        line.cancelId?.let { job ->
            SmallButton(
                L10n.t("job.cancel"),
                Modifier.padding(start = 8.dp),
                enabled = !line.canceling,
            ) { onCancel(job) }
        }
    }
}
