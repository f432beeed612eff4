package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.NoticeCenter

@Composable
fun BellPanel(bell: NoticeCenter, width: Dp, maxHeight: Dp, onOpenJobs: (String) -> Unit) {
    // The list is read once, so the header and body see the same snapshot.
    val list = bell.all()
    PanelShell(
        width = width,
        maxHeight = maxHeight,
        head = { bellPanelHeader(list, bell) },
        body = { bellPanelBody(list, bell, onOpenJobs) },
    )
}

@Composable
fun PanelShell(
    width: Dp,
    maxHeight: Dp,
    head: @Composable () -> Unit,
    body: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val noop = remember { MutableInteractionSource() }
    // The clickable with no indication consumes taps inside the panel, so they never reach
    // whatever lies beneath it, and no ripple is drawn.
    Column(
        Modifier
            .width(width)
            .shadow(10.dp, shape, ambientColor = Color(0xFF5E185B), spotColor = Color(0xFF5E185B))
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.cardLine, shape)
            .padding(6.dp)
            .clickable(interactionSource = noop, indication = null) { /* swallow taps */ },
    ) {
        head()
        // Only the body is height-capped, so the header stays visible while the LazyColumn scrolls
        // within a bounded height.
        Box(modifier = Modifier.heightIn(max = maxHeight)) { body() }
    }
}

@Composable
private fun bellPanelHeader(list: List<Notice>, bell: NoticeCenter) {
    val running = list.any { it.state == Notice.State.RUNNING }
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PanelTitle(L10n.s("title.notifications"))
        Spacer(Modifier.weight(1f))
        if (list.isNotEmpty()) Link(L10n.s("action.clear")) { bell.clearAll() }
        if (running) Link(L10n.s("action.cancelAll")) { renderer.cancelAll() }
    }
}

@Composable
private fun bellPanelBody(list: List<Notice>, bell: NoticeCenter, onOpenJobs: (String) -> Unit) {
    if (list.isEmpty()) {
        BasicText(
            L10n.s("notice.empty"),
            modifier = Modifier.padding(16.dp),
            style = TextStyle(color = Mtc.factLabel, fontSize = 12.sp),
        )
        return
    }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        modifier = Modifier.padding(2.dp),
    ) {
        // Rows are keyed by jobKey, so jobKey must be unique within the list, or LazyColumn
        // throws.
        itemsIndexed(list, key = { _, n -> n.jobKey }) { i, n ->
            Column(Modifier.fillMaxWidth()) {
                // Dividers go only between rows, never above the first one.
                if (i > 0) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
                        Spacer(Modifier.weight(1f).height(1.dp).background(Mtc.cardLine))
                    }
                }
                BellRow(n, bell, onOpenJobs)
            }
        }
    }
}

@Composable
internal fun PanelTitle(s: String) {
    // Uses L10n.locale so the casing follows the UI language.
    BasicText(
        s.uppercase(L10n.locale),
        style = TextStyle(color = Mtc.factLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        maxLines = 1,
    )
}

@Composable
private fun Link(s: String, onClick: () -> Unit) {
    BasicText(
        s,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 2.dp),
        style = TextStyle(color = Mtc.purple, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        maxLines = 1,
    )
}

private fun short_(s: String): String {
    // Cuts at the first " – " and keeps the text before it, e.g. "Report – page 2" becomes
    // "Report". When the separator is at index 0 or absent, the whole string is kept.
    val at = s.indexOf(" \u2013 ")
    return if (at > 0) s.substring(0, at) else s
}

private fun after(ms: Long): String? {
    // Rounds to the nearest minute. Under 30 s gives null, and 5_400_000 ms gives 90, shown as 1 h
    // 30 min.
    val m = Math.round(ms / 60000.0).toInt()
    if (m < 1) return null
    return if (m < 60) L10n.f("dur.min", m) else L10n.f("dur.hmin", m / 60, m % 60)
}
