package com.calvetor.np2900w.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.GroupHealth
import com.calvetor.np2900w.core.JobGroup
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.Notice
import com.calvetor.np2900w.core.NoticeCenter
import com.calvetor.np2900w.core.NoticeKind
import com.calvetor.np2900w.core.NoticeState
import kotlinx.coroutines.delay

/* ───────────────────────── Notification Center panel ────────────────────────── */

/** Marks the notice read; an open notice that is not a Printed one is handed to [onOpen] by serial. */
private fun openNotice(center: NoticeCenter, notice: Notice, onOpen: (String) -> Unit) {
    center.markRead(notice.id)
    // Printed notices and notices that are not open are only marked read, never opened.
    if (notice.state == NoticeState.Open && notice.kind != NoticeKind.Printed) {
        onOpen(notice.serial)
    }
}

/** Removes the notice from the center. */
private fun dismissNotice(center: NoticeCenter, notice: Notice) {
    center.remove(notice.id)
}

/** Small rounded label tinted with [color]: faint fill, half-strength outline, coloured text. */
@Composable
private fun Chip(text: String, color: Color) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier
            .padding(start = 8.dp)
            .background(color.copy(alpha = 0.12156863f), shape)
            .border(1.dp, color.copy(alpha = 0.4f), shape)
            .padding(horizontal = 7.dp, vertical = 1.dp)
    ) {
        BasicText(
            text,
            style = TextStyle(color = color, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}

private fun healthColor(h: GroupHealth): Color = when (h) {
    GroupHealth.Hand -> Mtc.busy
    GroupHealth.Busy -> Mtc.good
    else -> Mtc.gray
}

/**
 * Print Jobs panel. When [reveal] names a serial whose group position is known, the list scrolls
 * to it and flashes the highlight, fading out afterwards.
 */
@Composable
fun JobsPanel(
    groups: List<JobGroup>,
    nameOf: (String) -> String,
    width: Dp,
    maxHeight: Dp,
    reveal: String?,
    onCancel: (String) -> Unit,
    onRetry: (JobRecord) -> Unit,
    onDismiss: (String) -> Unit,
) {
    val scroll = rememberScrollState()
    // This is state-backed so that offsets reported during layout cause recomposition, which
    // recomputes revealY.
    val positions = remember { mutableStateMapOf<String, Int>() }
    val flash = remember { Animatable(0f) }

    // Reading the position here makes it an effect key, so the reveal retries once the target
    // section reports its offset after layout.
    val revealY = reveal?.let { positions[it.uppercase()] }
    LaunchedEffect(reveal, revealY) {
        if (reveal == null) return@LaunchedEffect
        // Without a recorded position there is nothing to scroll to, so neither the scroll nor the
        // flash runs.
        val y = positions[reveal.uppercase()] ?: return@LaunchedEffect
        scroll.animateScrollTo(y)
        // The highlight holds at full strength for 400 ms, then fades over 1600 ms. A new reveal
        // or position key cancels a running sequence.
        flash.snapTo(1f)
        delay(400)
        flash.animateTo(0f, tween(1600))
    }

    PanelShell(
        width = width,
        maxHeight = maxHeight,
        header = { PanelHeader("Print Jobs") },
    ) {
        // Counts jobs across all groups, so groups that are all empty still show "No jobs".
        val count = groups.sumOf { it.jobs.size }
        Column(Modifier.verticalScroll(scroll).padding(vertical = 6.dp)) {
            if (count == 0) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("No jobs", color = Mtc.gray, fontSize = 13.sp)
                }
            } else {
                groups.forEach { group ->
                    PrinterSection(
                        title = nameOf(group.serial),
                        health = group.health,
                        jobs = group.jobs,
                        highlightForm = if (reveal == group.serial) group.jobs.firstOrNull()?.form else null,
                        highlightAlpha = flash.value,
                        onRevealed = positions::put,
                        onCancel = onCancel,
                        onRetry = onRetry,
                        onDismiss = onDismiss,
                    )
                }
            }
        }
    }
}
