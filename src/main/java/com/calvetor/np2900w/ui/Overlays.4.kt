package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.Notice
import com.calvetor.np2900w.core.NoticeCenter
import com.calvetor.np2900w.core.NoticeKind
import com.calvetor.np2900w.core.NoticeState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═══════════════════════════════════════════════════════════════════════════
//  Shared visual vocabulary
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun MtcButton(label: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, taps are ignored and both background and label switch to the muted colours.
    Box(Modifier.border(1.dp, Mtc.border, RoundedCornerShape(6.dp))
        .background(if (enabled) Mtc.panel else Mtc.bg, RoundedCornerShape(6.dp))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 8.dp)) {
        BasicText(label, style = TextStyle(color = if (enabled) color else Mtc.subtle, fontSize = 12.sp))
    }
}

/**
 * A compact on/off pill; the whole row is the click target and the label
 * comes before the pill.
 */
@Composable
private fun ToggleRow(label: String, value: Boolean, onToggle: (Boolean) -> Unit) {
    // The caller owns the state. A tap anywhere on the row reports the opposite of the current
    // value.
    Row(Modifier.clickable { onToggle(!value) },
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(200.dp), color = Mtc.muted, fontSize = 13.sp)
        Box(Modifier.border(1.dp, if (value) Mtc.good else Mtc.border,
            RoundedCornerShape(50)).background(
            if (value) Mtc.good.copy(alpha = 0.12f) else Mtc.panel, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp)) {
            Text(if (value) "● ON" else "○ OFF",
                color = if (value) Mtc.good else Mtc.muted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun SegButton(text: String, active: Boolean, onClick: () -> Unit) {
    Box(Modifier.border(1.dp, if (active) Mtc.cyan else Mtc.border, RoundedCornerShape(6.dp))
        .background(if (active) Mtc.tint else Mtc.panel, RoundedCornerShape(6.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 5.dp)) {
        BasicText(text, style = TextStyle(color = if (active) Mtc.cyan else Mtc.muted, fontSize = 11.sp))
    }
}

@Composable
private fun SegRow(label: String, value: String, onBump: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(200.dp), color = Mtc.muted, fontSize = 13.sp)
        // Neither step button ever shows as active. onBump receives only -1 or +1, and any range
        // limit is left to the caller.
        SegButton("−", false) { onBump(-1) }; Spacer(Modifier.width(6.dp))
        Box(Modifier.border(1.dp, Mtc.border, RoundedCornerShape(6.dp)).width(150.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(value, color = Mtc.ink, fontSize = 12.sp, maxLines = 1)
        }
        Spacer(Modifier.width(6.dp)); SegButton("+", false) { onBump(1) }
    }
}

/** The live print preview: one glyph row per printed line, newest last. */
@Composable
private fun PreviewOverlay(onClose: () -> Unit) {
    // Read once when the overlay first composes. Later recompositions reuse this list, since
    // remember has no key.
    val lines = remember { Printer.tap.liveCopy() }
    val scroll = rememberScrollState()
    // Keyed on the tap value, so this runs once on open and again each time that value changes.
    LaunchedEffect(Printer.store.snap.tap) {
        scroll.animateScrollTo(scroll.maxValue) // keep the newest row in view
    }
    // A tap on the dimmed backdrop outside the card closes the overlay.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f))
        .clickable(onClick = onClose)) {
        Column(Modifier.align(Alignment.Center).widthIn(max = 820.dp)
            .fillMaxWidth(0.92f).fillMaxHeight(0.82f)
            .background(Mtc.bg, RoundedCornerShape(14.dp))
            .border(1.dp, Mtc.purple, RoundedCornerShape(14.dp))
            .shadow(24.dp, RoundedCornerShape(14.dp))
            .clickable(enabled = false) {}
            .padding(22.dp)) {
            Text(L10n.t("preview.title"), color = Mtc.purple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(L10n.t("preview.hint"), color = Mtc.muted, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))
            // weight(1f) gives the scroll area whatever height is left after the title, hint and
            // button row. The card's fillMaxHeight(0.82f) keeps that height finite so there is
            // something to scroll.
            Column(Modifier.weight(1f).fillMaxWidth()
                .border(1.dp, Color.Black, RoundedCornerShape(8.dp))
                .verticalScroll(scroll).padding(18.dp)) {
                if (lines.isEmpty()) {
                    BasicText(L10n.t("preview.empty"), style = TextStyle(color = Mtc.ink, fontSize = 12.sp, lineHeight = 16.sp))
                } else {
                    // Monospace so the glyph columns line up.
                    val mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                        lineHeight = 14.sp, color = Mtc.ink)
                    // Each IntArray is one printed line and becomes one text row. An empty array
                    // still gives a blank row.
                    lines.forEach { cols: IntArray ->
                        BasicText(
                            buildAnnotatedString { for (g in cols) append(Np2900w.glyph(g)) },
                            style = mono)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MtcButton(L10n.t("common.close"), Mtc.muted) { onClose() }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  App shell
// ═══════════════════════════════════════════════════════════════════════════

/** A small tinted status label. */
@Composable private fun Chip(s: String, color: Color) {
    Box(
        modifier = Modifier
            .border(1.dp, Mtc.border, RoundedCornerShape(5.dp))
            .background(color.copy(alpha = 0.13f), RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Text(s, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One notice row: severity icon, title, detail, printer and time, state chip and a dismiss mark. */
@Composable
private fun BellRow(notice: Notice, center: NoticeCenter, onJump: (String) -> Unit) {
    // title and badge are vals that every branch must assign. A new NoticeKind without a branch
    // here will not compile.
    val title: String
    var detail = ""
    val badge: Color
    when (notice.kind) {
        NoticeKind.Printed -> {
            // A partial print counts as printed but takes the bad colour and, below, the warning
            // mark instead of the check.
            title = L10n.f(if (notice.partial) "bell.partial" else "bell.printed", notice.jobName)
            badge = if (notice.partial) Mtc.bad else Mtc.good
        }
        NoticeKind.Failed -> {
            title = L10n.f("bell.failed", notice.jobName)
            detail = short_(L10n.t(notice.key))
            badge = Mtc.bad
        }
        NoticeKind.NeedsHand -> {
            title = L10n.f("bell.hand", notice.printerName)
            // The detail line shows the reason first, then the job name, so the job stays visible
            // when the printer is named in the title.
            detail = short_(L10n.t(notice.key)) + "  ·  " + notice.jobName
            badge = Mtc.busy
        }
    }
    Row(
        Modifier.fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (notice.read) Color.Transparent else Mtc.tint, RoundedCornerShape(9.dp))
            .clickable { center.markRead(notice); onJump(notice.jobId) }
            .padding(start = 6.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Unread dot at the far left; read rows keep the width so the icons stay aligned.
        Box(Modifier.width(12.dp).padding(top = 11.dp)) {
            if (!notice.read) Box(Modifier.size(7.dp).background(Mtc.purple, CircleShape))
        }
        // The severity icon, drawn on a 24-unit grid.
        Box(Modifier.padding(end = 11.dp, top = 1.dp).size(28.dp)
            .background(badge.copy(alpha = 0.13333334f), CircleShape),
            contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(14.dp)) {
                // s scales the 24-unit icon grid to the canvas. For example, a 14.dp canvas at
                // density 2 is 28 px wide, so s ≈ 1.17 and the stroke is about 3 px.
                val s = size.width / 24f
                val st = Stroke(width = 2.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
                // Only a fully printed job gets the check. Partial prints and every other kind get
                // the "!" mark.
                if (notice.kind == NoticeKind.Printed && !notice.partial) {
                    drawPath(Path().apply {
                        moveTo(5f * s, 12f * s); lineTo(10f * s, 17f * s); lineTo(19f * s, 7f * s) },
                        badge, style = st)              // ✓
                } else {
                    drawLine(badge, Offset(12f * s, 6f * s), Offset(12f * s, 13f * s), st.width, StrokeCap.Round)
                    // A half-unit line with round caps draws as the dot of the "!".
                    drawLine(badge, Offset(12f * s, 17.5f * s), Offset(12f * s, 18f * s), st.width, StrokeCap.Round)
                }                                                    // !
            }
        }
        Column(Modifier.weight(1f)) {
            BasicText(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = Mtc.ink, fontSize = 13.sp,
                    fontWeight = if (notice.read) FontWeight.Normal else FontWeight.SemiBold))
            if (detail.isNotEmpty()) {
                BasicText(detail, modifier = Modifier.padding(top = 1.dp),
                    style = TextStyle(color = if (notice.kind == NoticeKind.Failed) Mtc.bad else Mtc.amberText,
                        fontSize = 12.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // HH gives 24-hour time. Locale.US keeps the digits Latin whatever the device
                // language. The time zone is the device default.
                val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(notice.at))
                // weight(1f, fill = false) lets a long printer name shrink and ellipsize, so the
                // state chip keeps its full width.
                BasicText("${notice.printerName}  ·  $time",
                    modifier = Modifier.weight(1f, fill = false),
                    style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                when (notice.state) {
                    NoticeState.Open ->
                        Chip(L10n.t("bell.open"), Mtc.busy)
                    NoticeState.Resolved -> {
                        val resolved = notice.resolvedAt
                        // The quick text is used both when there is no resolve time and when
                        // after() yields nothing for the gap.
                        val chipText = if (resolved != null) {
                            val dur = after(resolved - notice.at)
                            if (dur != null) L10n.f("bell.resolved", dur) else L10n.t("bell.resolved.quick")
                        } else L10n.t("bell.resolved.quick")
                        Chip(chipText, Mtc.good)
                    }
                    // Notices with no tracked state show no chip.
                    NoticeState.None -> {}
                }
            }
        }
        // Per-notice dismiss; clicks on the row open the job instead.
        BasicText("✕",
            modifier = Modifier.clickable {
                // This removes the notice without marking it read or opening the job. The ✕
                // handles its own tap, so the row's click does not fire.
                center.discard(notice)
            }.padding(start = 8.dp, end = 4.dp, bottom = 8.dp),
            style = TextStyle(color = Mtc.muted, fontSize = 12.sp))
    }
}
