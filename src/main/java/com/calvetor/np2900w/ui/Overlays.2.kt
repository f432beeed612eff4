/*
 * Builds the header and scrolling body of a notification bell panel from a list of Notice values.
 * The header's links depend on the list: clear shows when it has any notice, cancel-all only while
 * one is RUNNING. The body shows placeholder text for an empty list. Otherwise it shows BellRow
 * entries split by thin dividers, passing the NoticeCenter and onOpenJobs through to each row.
 */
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
private fun bellPanelHeader(list: List<Notice>, bell: NoticeCenter) {
    // A single RUNNING notice is enough to show the cancel-all link.
    val running = list.any { it.state == Notice.State.RUNNING }
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PanelTitle(L10n.s("title.notifications"))
        // The weighted spacer takes all free width, pushing the links to the right edge.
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
        // Returns early so that no LazyColumn is composed for an empty list.
        return
    }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        modifier = Modifier.padding(2.dp),
    ) {
        // Every jobKey in the list must be unique, because Compose rejects duplicate keys in a
        // lazy list.
        itemsIndexed(list, key = { _, n -> n.jobKey }) { i, n ->
            Column(Modifier.fillMaxWidth()) {
                // A divider goes above every row except the first, so n rows get n-1 lines.
                if (i > 0) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
                        // The spacer fills the row width minus 10dp on each side, drawing an inset
                        // 1dp line.
                        Spacer(Modifier.weight(1f).height(1.dp).background(Mtc.cardLine))
                    }
                }
                BellRow(n, bell, onOpenJobs)
            }
        }
    }
}
