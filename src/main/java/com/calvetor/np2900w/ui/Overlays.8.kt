package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import com.calvetor.np2900w.core.JobRecord

/**
 * Content of a failed queue job row: an error badge, the job name and reason, and
 * Retry / Dismiss buttons.
 *
 *  - Retry: hands the record back to [onRetry].
 *  - Dismiss: hands the record id to [onDismiss].
 */
@Composable
private fun RowScope.FailedJobRowContent(
    record: JobRecord,
    onRetry: (JobRecord) -> Unit,
    onDismiss: (Long) -> Unit,
) {
    // Error icon.
    Box(modifier = Modifier.width(38.dp), contentAlignment = Alignment.TopStart) {
        // The 26dp circle inside the 38dp column leaves a 12dp gap before the text.
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(Color(0xFFFBE4E1), CircleShape),
            contentAlignment = Alignment.Center,
        ) { BasicText("!", style = TextStyle(color = Mtc.bad, fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
    }

    // Name + hint reason (translated when possible).
    val hint = if (record.messageKey.startsWith("job.")) L10n.tryT("hint." + record.messageKey) else null
    // Weight takes the width left between the fixed 38dp icon column and the buttons; end padding
    // keeps text off the buttons.
    Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
        BasicText(record.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = TextStyle(color = Mtc.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        // Error phrase in the bad color (falls back to "job.failed" when there's no key),
        // followed by the hint, if any.
        BasicText(
            buildAnnotatedString {
                // The detail message shares this span and so also takes the bad color; the hint is
                // appended outside it and keeps the muted base style.
                withStyle(SpanStyle(color = Mtc.bad)) {
                    append(L10n.t(record.messageKey.ifEmpty { "job.failed" }))
                    // The separator is added only with a non-empty message, so a bare key leaves
                    // no trailing dot.
                    if (record.message.isNotEmpty()) append("  ·  " + record.message)
                }
                if (hint != null) {
                    // The hint starts on its own line.
                    append("\n")
                    append(hint)
                }
            },
            modifier = Modifier.padding(top = 1.dp),
            style = TextStyle(color = Mtc.muted, fontSize = 12.sp))
    }

    // Retry / Dismiss.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // Retry is offered only when the record allows it.
        if (record.canRetry) {
            SmallButton(L10n.t("job.retry"), onClick = { onRetry(record) })
        }
        // The 6dp gap applies only when Retry sits above, so a lone Dismiss stays flush with the
        // top of the row.
        SmallButton(L10n.t("job.dismiss"), modifier = Modifier.padding(top = if (record.canRetry) 6.dp else 0.dp),
            onClick = { onDismiss(record.id) })
    }
}
