package com.calvetor.np2900w.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.JobGroup
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState

@Composable
fun JobsPanelContent(
    groups: List<JobGroup>,
    listState: ScrollState,
    highlightSerial: String?,
    highlightAlpha: Animatable<Float, AnimationVector1D>,
    anchors: SnapshotStateMap<String, Int>,
    deviceNameFor: (String) -> String,
    onRetry: (JobRecord) -> Unit,
    onClearFailed: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // With no groups only the empty-state text is shown; no scroll column is built and anchors are
    // left untouched.
    if (groups.isEmpty()) {
        BasicText(
            text = L10n.t("jobs.empty"),
            style = TextStyle(color = Mtc.muted, fontSize = 13.sp),
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 14.dp),
        )
        return
    }
    // 外层纵向滚动：多打印机分组内容超过可视区域时自动出现滚动条。
    // 各打印机分组的位置用 onGloballyPositioned 登记在 anchors 里。
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.verticalScroll(listState),
    ) {
        for (grp in groups) {
            // serial 比较不区分大小写，命中的分组高亮显示。
            val isHi = highlightSerial != null && grp.serial.equals(highlightSerial, ignoreCase = true)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    // 登记该分组在父布局中的纵向位置，键为 SN。
                    .onGloballyPositioned { coords ->
                        val p = coords.positionInParent()
                        // y is relative to the scrolling column's content, so it stays the same
                        // when scrolled; truncated to whole pixels and overwritten on every layout
                        // pass. The key keeps the serial's original case, unlike the
                        // case-insensitive highlight match.
                        anchors[grp.serial] = p.y.toInt()
                    }
                    .background(
                        color = if (isHi) Color(0xFFE88A1A).copy(alpha = highlightAlpha.value * 0.33f)
                        else Color.Transparent,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(start = 6.dp, end = 6.dp, top = 4.dp),
            ) {
                GroupHeader(grp, deviceNameFor(grp.serial))
                for (rec in grp.jobs) {
                    // Only failed jobs get retry and clear-failed actions. Every other state gets
                    // delete alone.
                    if (rec.state == JobState.Failed) {
                        FailedJobRow(rec, onRetry, onClearFailed)
                    } else {
                        JobRow(rec, onDelete)
                    }
                }
            }
        }
    }
}
