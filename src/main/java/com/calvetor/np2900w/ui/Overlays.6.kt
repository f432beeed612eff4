package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.calvetor.np2900w.core.GroupHealth
import com.calvetor.np2900w.core.JobGroup

// Header of a job group: health dot, name, job count, and the group's state with an
// optional hint line when the group needs a hand and nobody is viewing it.
@Composable private fun GroupHeader(g: JobGroup, title: String) {
    Column(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.padding(end = 8.dp).size(9.dp).background(healthColor(g.health), CircleShape))
            // Weight 1 lets the title ellipsize so the job count always keeps its room.
            BasicText(
                buildAnnotatedString {
                    append(title)
                    if (g.viewed) { withStyle(SpanStyle(color = Mtc.muted, fontWeight = FontWeight.Normal)) { append("  (${L10n.t("jobs.viewing")})") } }
                },
                Modifier.weight(1f),
                style = TextStyle(color = Mtc.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Only exactly one job uses the singular text; zero uses the counted form.
            BasicText(
                if (g.jobs.size == 1) L10n.t("jobs.count.one") else L10n.f("jobs.count.n", g.jobs.size),
                Modifier.padding(start = 8.dp), style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
                maxLines = 1,
            )
        }
        // An empty state key shows no state line and no hint.
        if (g.stateKey.isNotEmpty()) {
            val urgent = g.health == GroupHealth.Hand
            // Start padding of 17dp is the 9dp dot plus its 8dp end padding, so this line sits
            // under the title.
            BasicText(short_(L10n.t(g.stateKey)), Modifier.padding(start = 17.dp, top = 1.dp),
                style = TextStyle(color = if (urgent) Mtc.amberText else Mtc.muted,
                fontSize = 12.sp, fontWeight = if (urgent) FontWeight.SemiBold else FontWeight.Normal))
            // The hint appears only for a group needing a hand that nobody is viewing.
            if (urgent && !g.viewed) {
                // Maps the state key to its hint key, so "state.x" becomes "hint.x"; a key without
                // the prefix gets "hint." prepended as is, and a missing translation means no hint
                // line.
                L10n.tryT("hint." + g.stateKey.removePrefix("state."))?.let {
                    BasicText(it, Modifier.padding(start = 17.dp, top = 1.dp), style = TextStyle(color = Mtc.muted, fontSize = 12.sp))
                }
            }
        }
    }
}

// The row container: a rounded, bordered one-line row. `mine` tints our jobs.
@Composable private fun RowShell(
    mine: Boolean,
    stripe: Color = if (mine) Color(0xFFE3CFE2) else Mtc.line,
    content: @Composable RowScope.() -> Unit,
) {
    // The outer bottom padding sits outside the background, leaving a 6dp gap between rows; the
    // 50dp minimum height includes the inner padding.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp)
            .background(if (mine) Mtc.tint else Color.White, RoundedCornerShape(10.dp))
            .border(1.dp, stripe, RoundedCornerShape(10.dp))
            .heightIn(min = 50.dp)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
