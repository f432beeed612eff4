package com.calvetor.np2900w.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.Notice
import com.calvetor.np2900w.core.NoticeCenter
import com.calvetor.np2900w.core.NoticeState

/**
 * Header row of the notification (bell) panel: the title, a "mark all read" link while
 * any notice is unread, and a "clear" link while any notice is no longer open.
 */
@Composable
private fun BellPanelHeader(list: List<Notice>, center: NoticeCenter) {
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the spare width, pushing the links to the end of the row.
        Box(Modifier.weight(1f)) {
            PanelTitle(L10n.t("bell.title"))
        }
        // any() is false on an empty list, so an empty panel shows neither link.
        if (list.any { !it.read }) Link(L10n.t("bell.readall")) { center.markAllRead() }
        // The clear link appears only while some notice has a state other than Open, so a list of
        // only open notices shows no clear link.
        if (list.any { it.state != NoticeState.Open }) {
            Box(Modifier.padding(start = 10.dp)) {
                Link(L10n.t("bell.clear")) { center.clear() }
            }
        }
    }
}

/** Body of the bell panel: an empty message, or a scrollable list of notice rows. */
@Composable
private fun BellPanelBody(
    list: List<Notice>,
    center: NoticeCenter,
    onOpen: (String) -> Unit,
) {
    if (list.isEmpty()) {
        BasicText(
            L10n.t("bell.empty"),
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 14.dp),
            style = TextStyle(color = Mtc.muted, fontSize = 13.sp),
        )
    } else {
        // rememberScrollState keeps the scroll offset across recompositions while the panel stays
        // shown.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            list.forEach { n -> BellRow(n, center, onOpen) }
        }
    }
}
