/*
 * Draws the header overlays: round header buttons with count badges, the notice (bell) panel, the
 * print jobs panel and the language picker. Each panel goes through PanelShell, which gives the
 * white rounded card, caps the body height and takes taps on the card. The bell panel reads its
 * notices from a NoticeCenter and calls it back to mark notices read, clear or remove them. Rows
 * that need action hand a serial to a caller callback. The jobs panel writes each printer group's
 * y position into a shared state map during layout, and a launched effect reads that map to scroll
 * to a serial and fade a highlight.
 */
package com.calvetor.np2900w.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.GroupHealth
import com.calvetor.np2900w.core.JobGroup
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.Notice
import com.calvetor.np2900w.core.NoticeCenter
import com.calvetor.np2900w.core.NoticeKind
import com.calvetor.np2900w.core.NoticeState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.delay

// Round header button showing a list icon (jobs) or a bell icon, with an optional count badge.
@Composable
fun HeaderButton(kind: Panel, count: Int, badge: Color, size: Dp, onClick: () -> Unit) {
    // The outer box is 4 dp larger than the circle and takes the click. The badge is aligned to
    // this box's top-end corner, so it can stick out past the circle's edge.
    Box(
        Modifier.size(size + 4.dp).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier.size(size).background(Color.White, CircleShape).border(1.dp, Color(0x5A5E185B), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon canvas is half the circle's diameter. For example, a 32 dp button gets a 16
            // dp canvas, so s is the pixel width of 16 dp divided by 24.
            Canvas(Modifier.size(size * 0.50f)) {
                // Icons are designed on a 24x24 grid
                val s = this.size.width / 24f
                // Any Panel value other than Jobs falls through to the bell, so the list icon is
                // the only special case.
                if (kind == Panel.Jobs) {
                    // The stroke width is in grid units, so the three bars keep their proportions
                    // at any button size. The third bar stops at x = 15 instead of 21.
                    val stroke = s * 2.4f
                    drawLine(Mtc.deep, Offset(3f * s, 5f * s), Offset(21f * s, 5f * s), stroke, cap = StrokeCap.Round)
                    drawLine(Mtc.deep, Offset(3f * s, 12f * s), Offset(21f * s, 12f * s), stroke, cap = StrokeCap.Round)
                    drawLine(Mtc.deep, Offset(3f * s, 19f * s), Offset(15f * s, 19f * s), stroke, cap = StrokeCap.Round)
                } else {
                    // The path string is in the same 24-unit grid. It is parsed again each time
                    // this canvas draws.
                    val bell = PathParser()
                        .parsePathString(BELL_GLYPH).toPath()
                    // Scaling by s fits the 24-unit path to the canvas. The inverse scale
                    // afterwards puts the transform back for anything drawn later in this scope.
                    drawContext.transform.scale(s, s, Offset.Zero)
                    drawPath(bell, Mtc.deep)
                    drawContext.transform.scale(1f / s, 1f / s, Offset.Zero)
                }
            }
        }
        // A count of zero or below shows no badge at all.
        if (count > 0) {
            // The 16 dp minimum width and height keep a one-digit badge round. The 3 dp horizontal
            // padding lets "9+" widen it into a pill, and the white border separates it from the
            // button.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(2.dp, (-1).dp)
                    .heightIn(min = 16.dp)
                    .widthIn(min = 16.dp)
                    .background(badge, RoundedCornerShape(8.dp))
                    .border(1.5.dp, Color.White, RoundedCornerShape(8.dp))
                    .padding(horizontal = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                // Counts above nine are capped. For example, 12 shows "9+" and 9 shows "9".
                BasicText(
                    if (count > 9) "9+" else "$count",
                    style = TextStyle(color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

// Runs block with the drawing scaled by k around the origin, then undoes the scale.
private fun DrawScope.scaleIt(k: Float, block: DrawScope.() -> Unit) {
    // Scaling is around the top-left corner. k must be non-zero, because the undo step divides by
    // it.
    drawContext.transform.scale(k, k, Offset.Zero)
    block()
    drawContext.transform.scale(1f / k, 1f / k, Offset.Zero)
}

/**
 * A path string in the 24-unit icon grid, parsed by PathParser in HeaderButton.
 */
private const val BELL_GLYPH =
    "M12 22a2.4 2.4 0 0 0 2.4-2.2h-4.8A2.4 2.4 0 0 0 12 22zm7-6.2V11a7 7 0 0 0-5.4-6.8V3.4a1.6 1.6 0 0 0-3.2 0v.8A7 7 0 0 0 5 11v4.8L3 18v1h18v-1z"

@Composable
fun BellPanel(bell: NoticeCenter, width: Dp, maxHeight: Dp, onOpenJobs: (String) -> Unit) {
    // The list is read once, and the same list object goes to both header and body. This way the
    // header's links and the rows are built from the same notices in one composition.
    val list = bell.all()
    // Head and body are separate lambdas because PanelShell limits only the body to maxHeight.
    PanelShell(
        width = width,
        maxHeight = maxHeight,
        head = { BellPanelHeader(list, bell) },
        body = { BellPanelBody(list, bell, onOpenJobs) },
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
    // A remembered interaction source with no indication lets the card take clicks without showing
    // a ripple.
    val noop = remember { MutableInteractionSource() }
    // The clickable comes after the 6 dp padding, so it covers the area inside that inset. Taps
    // there are consumed by the card when no child handles them.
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
        // Only the body is height-capped, so the header always stays visible. The bell and jobs
        // bodies scroll themselves once they reach this cap.
        Box(modifier = Modifier.heightIn(max = maxHeight)) { body() }
    }
}

@Composable
internal fun PanelTitle(s: String) {
    // The title is upper-cased with L10n.locale rather than the default locale, so the casing
    // rules follow that locale.
    BasicText(
        s.uppercase(L10n.locale),
        style = TextStyle(color = Mtc.factLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        maxLines = 1,
    )
}

/** Header row of a dropdown panel: its title alone. */
@Composable
fun PanelHeader(title: String) {
    // The padding matches BellPanelHeader, so titles line up across panels.
    Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)) {
        PanelTitle(title)
    }
}

@Composable
private fun Link(s: String, onClick: () -> Unit) {
    // The clickable comes before the padding, so the touch area includes the 4 dp and 2 dp margins
    // around the text.
    BasicText(
        s,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 2.dp),
        style = TextStyle(color = Mtc.purple, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        maxLines = 1,
    )
}

private fun headline(s: String): String {
    // Cuts at the first space, en dash, space. For example, "Paper jam – open tray" becomes "Paper
    // jam". A string with no separator, or one that starts with it (index 0), is returned whole.
    val at = s.indexOf(" \u2013 ")
    return if (at > 0) s.substring(0, at) else s
}

private fun after(ms: Long): String? {
    // Rounds to the nearest minute. For example, 89 999 ms is 1.49 min and gives 1, while 29 999
    // ms gives 0. Anything under one minute, including negative input, returns null so the caller
    // can show its quick text. From 60 minutes up, hours and the remaining minutes are passed
    // separately, so 125 min gives 2 and 5.
    val m = Math.round(ms / 60000.0).toInt()
    if (m < 1) return null
    return if (m < 60) L10n.f("dur.min", m) else L10n.f("dur.hmin", m / 60, m % 60)
}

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
        // The weighted title box fills the spare width and pushes the links to the end of the row.
        Box(Modifier.weight(1f)) {
            PanelTitle(L10n.t("bell.title"))
        }
        // This link disappears once every notice is read. An empty list shows neither link.
        if (list.any { !it.read }) Link(L10n.t("bell.readall")) { center.markAllRead() }
        // Clear shows only if at least one notice is Resolved or None. A list made only of Open
        // notices has no clear link.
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
    // The empty message is padded like the jobs panel's empty text.
    if (list.isEmpty()) {
        BasicText(
            L10n.t("bell.empty"),
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 14.dp),
            style = TextStyle(color = Mtc.muted, fontSize = 13.sp),
        )
    } else {
        // The body scrolls itself, and PanelShell's height cap is what makes the scroll start once
        // the rows outgrow maxHeight. All rows are composed at once, not lazily.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            list.forEach { n -> BellRow(n, center, onOpen) }
        }
    }
}

/** One notice row: severity icon, title, detail, printer and time, state chip and a dismiss mark. */
@Composable
private fun BellRow(notice: Notice, center: NoticeCenter, onJump: (String) -> Unit) {
    // title and badge are vals, assigned in every branch of the exhaustive when. detail starts
    // empty, so a Printed notice gets no detail line.
    val title: String
    var detail = ""
    val badge: Color
    when (notice.kind) {
        NoticeKind.Printed -> {
            // A partial print still counts as Printed, but it gets the bad colour and, below, the
            // exclamation icon instead of the check.
            title = L10n.f(if (notice.partial) "bell.partial" else "bell.printed", notice.jobName)
            badge = if (notice.partial) Mtc.bad else Mtc.good
        }
        NoticeKind.Failed -> {
            title = L10n.f("bell.failed", notice.jobName)
            // notice.key is looked up as a text key, and only its part before any " – " is shown.
            detail = headline(L10n.t(notice.key))
            badge = Mtc.bad
        }
        NoticeKind.NeedsHand -> {
            title = L10n.f("bell.hand", notice.printerName)
            // For a notice that needs a hand, the detail joins the short state text with the job
            // name.
            detail = headline(L10n.t(notice.key)) + "  ·  " + notice.jobName
            badge = Mtc.busy
        }
    }
    // Unread rows are tinted. The clickable comes before the inner padding, so the whole tinted
    // area takes the tap.
    Row(
        Modifier.fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (notice.read) Color.Transparent else Mtc.tint, RoundedCornerShape(9.dp))
            .clickable { openNotice(center, notice, onJump) }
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
            // The canvas is 14 dp on a 24-unit grid, so one unit is 14/24 dp and the stroke is 2.6
            // units, about 1.5 dp.
            Canvas(Modifier.size(14.dp)) {
                val s = size.width / 24f
                val st = Stroke(width = 2.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
                // Only a complete Printed notice gets the check. Partial prints, failures and
                // hand-needed notices all share the exclamation mark.
                if (notice.kind == NoticeKind.Printed && !notice.partial) {
                    drawPath(Path().apply {
                        moveTo(5f * s, 12f * s); lineTo(10f * s, 17f * s); lineTo(19f * s, 7f * s) },
                        badge, style = st)              // ✓
                } else {
                    // The second line is only half a unit long. With round caps it shows as the
                    // dot under the bar.
                    drawLine(badge, Offset(12f * s, 6f * s), Offset(12f * s, 13f * s), st.width, StrokeCap.Round)
                    drawLine(badge, Offset(12f * s, 17.5f * s), Offset(12f * s, 18f * s), st.width, StrokeCap.Round)
                }                                                    // !
            }
        }
        // The text column takes all the width left between the icon and the dismiss mark.
        Column(Modifier.weight(1f)) {
            BasicText(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = Mtc.ink, fontSize = 13.sp,
                    fontWeight = if (notice.read) FontWeight.Normal else FontWeight.SemiBold))
            // Printed notices leave detail empty, so they get no second line.
            if (detail.isNotEmpty()) {
                BasicText(detail, modifier = Modifier.padding(top = 1.dp),
                    style = TextStyle(color = if (notice.kind == NoticeKind.Failed) Mtc.bad else Mtc.amberText,
                        fontSize = 12.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // The pattern is 24-hour with Locale.US and the default time zone, so a time shows
                // as for example 14:05 in every language. The formatter is built again each time
                // this row composes.
                val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(notice.at))
                // weight with fill = false lets the printer text shrink and end in an ellipsis to
                // make room for the chip, without stretching when it is short.
                BasicText("${notice.printerName}  ·  $time",
                    modifier = Modifier.weight(1f, fill = false),
                    style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                when (notice.state) {
                    NoticeState.Open ->
                        Chip(L10n.t("bell.open"), Mtc.busy)
                    NoticeState.Resolved -> {
                        // The local copy of resolvedAt lets the compiler smart-cast it. With no
                        // resolvedAt, or a gap under half a minute, the quick text is shown.
                        // Otherwise the gap from at is formatted; for example, 125 minutes gives
                        // the hour-and-minute form.
                        val resolved = notice.resolvedAt
                        val chipText = if (resolved != null) {
                            val dur = after(resolved - notice.at)
                            if (dur != null) L10n.f("bell.resolved", dur) else L10n.t("bell.resolved.quick")
                        } else L10n.t("bell.resolved.quick")
                        Chip(chipText, Mtc.good)
                    }
                    // A None state shows no chip.
                    NoticeState.None -> {}
                }
            }
        }
        // Per-notice dismiss; clicks on the row open the job instead.
        BasicText("✕",
            modifier = Modifier.clickable {
                // This inner clickable takes the tap itself. Dismissing therefore does not also
                // run openNotice on the row.
                dismissNotice(center, notice)
            }.padding(start = 8.dp, end = 4.dp, bottom = 8.dp),
            style = TextStyle(color = Mtc.muted, fontSize = 12.sp))
    }
}

/* ───────────────────────── Notification Center panel ────────────────────────── */

/** Marks the notice read; an open notice that is not a Printed one is handed to [onOpen] by serial. */
private fun openNotice(center: NoticeCenter, notice: Notice, onOpen: (String) -> Unit) {
    // Every tap marks the notice read, before the jump check.
    center.markRead(notice.id)
    // Printed notices never call onOpen. A notice that is no longer Open doesn't call it either,
    // so only open problems lead to the jobs list.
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

/**
 * Hand maps to the busy colour and Busy to the good colour. Every other GroupHealth value falls
 * back to gray.
 */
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
    // The scroll state, anchor map and flash value are created here and passed down.
    // JobsPanelContent fills in positions and reads the flash value, while this function drives
    // the scroll and the fade.
    val scroll = rememberScrollState()
    // Keys are upper-cased serials and values are pixel y offsets in the scrolling column. Because
    // this is snapshot state, a write during layout recomposes readers such as the lookup below.
    val positions = remember { mutableStateMapOf<String, Int>() }
    val flash = remember { Animatable(0f) }

    // Reading the anchor during composition makes revealY a key of the effect. If reveal is set
    // before its group is laid out, the first run finds nothing and returns. Once layout writes
    // the anchor, the key changes and the effect runs again.
    val revealY = reveal?.let { positions[it.uppercase()] }
    // A change in either key cancels a running effect, including a fade in progress, and starts it
    // over.
    LaunchedEffect(reveal, revealY) {
        if (reveal == null) return@LaunchedEffect
        // The upper-case lookup matches the keys written by JobsPanelContent, so serials match
        // whatever their case.
        val y = positions[reveal.uppercase()] ?: return@LaunchedEffect
        // Scrolls so the group's top edge reaches the top of the view. ScrollState clamps the
        // target to its maximum, so groups near the end stop short.
        scroll.animateScrollTo(y)
        // The highlight jumps to full, holds for 400 ms, then fades to zero over 1600 ms, about 2
        // s in all. The drawn tint alpha is this value times 0.33.
        flash.snapTo(1f)
        delay(400)
        flash.animateTo(0f, tween(1600))
    }

    PanelShell(
        width = width,
        maxHeight = maxHeight,
        head = { PanelHeader(L10n.t("jobs.title")) },
    ) {
        JobsPanelContent(
            groups = groups,
            listState = scroll,
            highlightSerial = reveal,
            highlightAlpha = flash,
            anchors = positions,
            deviceNameFor = nameOf,
            onRetry = onRetry,
            onClearFailed = onDismiss,
            onCancel = onCancel,
        )
    }
}

// Header of a job group: health dot, name, job count, and the group's state with an
// optional hint line when the group needs a hand and nobody is viewing it.
@Composable private fun GroupHeader(g: JobGroup, title: String) {
    Column(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot's colour comes from healthColor. Its 8 dp end padding plus 9 dp size explain
            // the 17 dp indent of the lines below.
            Box(Modifier.padding(end = 8.dp).size(9.dp).background(healthColor(g.health), CircleShape))
            BasicText(
                buildAnnotatedString {
                    append(title)
                    // A viewed group gets a muted, normal-weight suffix appended to the bold
                    // title.
                    if (g.viewed) { withStyle(SpanStyle(color = Mtc.muted, fontWeight = FontWeight.Normal)) { append("  (${L10n.t("jobs.viewing")})") } }
                },
                Modifier.weight(1f),
                style = TextStyle(color = Mtc.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Exactly one job uses the singular text. Zero or more than one use the counted form.
            BasicText(
                if (g.jobs.size == 1) L10n.t("jobs.count.one") else L10n.f("jobs.count.n", g.jobs.size),
                Modifier.padding(start = 8.dp), style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
                maxLines = 1,
            )
        }
        // A group with an empty state key has no state line and no hint.
        if (g.stateKey.isNotEmpty()) {
            val urgent = g.health == GroupHealth.Hand
            BasicText(headline(L10n.t(g.stateKey)), Modifier.padding(start = 17.dp, top = 1.dp),
                style = TextStyle(color = if (urgent) Mtc.amberText else Mtc.muted,
                fontSize = 12.sp, fontWeight = if (urgent) FontWeight.SemiBold else FontWeight.Normal))
            // The hint shows only when the group needs a hand and is not being viewed.
            if (urgent && !g.viewed) {
                // The hint key swaps a leading "state." for "hint.", so "state.jam" gives
                // "hint.jam". A key without that prefix just gets "hint." in front. When tryT
                // gives null, no hint line is drawn.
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
    // The stripe default is read from mine, so passing only mine picks the tinted or the plain
    // border; FailedJobRow passes its own. The 6 dp bottom padding sits outside the background and
    // acts as the gap between rows.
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

@Composable
private fun JobRow(record: JobRecord, onCancel: (String) -> Unit) {
    // Every row drawn here counts as mine = true, so all non-failed jobs share the tinted style.
    RowShell(true) {
        Box(Modifier.width(38.dp), contentAlignment = Alignment.TopStart) {
            Box(Modifier.size(26.dp).background(Color(0xFFEFE9F0), CircleShape), contentAlignment = Alignment.Center) {
                // Document glyph defined on a 16x20 viewport, scaled to fit the canvas
                Canvas(Modifier.size(12.dp, 14.dp)) {
                    val path = PathParser()
                        .parsePathString("M6 2h8l4 4v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2zm7 1v4h4")
                        .toPath()
                    // min keeps the aspect ratio. On the 12 x 14 dp canvas, 12/16 = 0.75 and 14/20
                    // = 0.7 dp per unit, so 0.7 wins and the glyph is 11.2 dp wide.
                    val scale = min(size.width / 16f, size.height / 20f)
                    // The translation is in pixels, before the scale. It shifts path coordinate
                    // (4, 2) onto the canvas origin.
                    drawContext.transform.translate(-4f * scale, -2f * scale)
                    drawContext.transform.scale(scale, scale, Offset.Zero)
                    drawPath(path, Mtc.deep)
                    drawContext.transform.scale(1f / scale, 1f / scale, Offset.Zero)
                }
            }
        }
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            BasicText(
                record.name, style = TextStyle(color = Mtc.ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // needsAction comes from the state key through NoticeCenter.needsHand. It also colours
            // the status line amber.
            val needsAction = NoticeCenter.needsHand(record.stateKey)
            // The first match wins. A hand-needed state shows its short text, plus page progress
            // when pages is above zero. Printing, Sending or Held with known pages shows progress.
            // Otherwise a message key shows, unless it is the canceling key. Last comes the state
            // name, so Printing with zero pages gives "job.printing".
            val prog = when {
                needsAction -> "${headline(L10n.t(record.stateKey))}${if (record.pages > 0) "  ·  " + L10n.f("status.pages", record.pagesPrinted, record.pages) else ""}"
                (record.state == JobState.Printing || record.state == JobState.Sending || record.state == JobState.Held) && record.pages > 0 ->
                    L10n.f("status.pages", record.pagesPrinted, record.pages)
                // The canceling key is skipped here, so the row falls through to its state text.
                record.messageKey.isNotEmpty() && record.messageKey != "job.canceling" -> L10n.t(record.messageKey)
                else -> L10n.t("job.${record.state.name.lowercase()}")
            }
            BasicText(
                prog, modifier = Modifier.padding(top = 1.dp),
                style = TextStyle(color = if (needsAction) Mtc.amberText else Mtc.muted, fontSize = 12.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Cancel is passed enabled = false while the record carries the canceling message key.
        SmallButton(L10n.t("job.cancel"), enabled = record.messageKey != "job.canceling") { onCancel(record.id) }
    }
}

@Composable
private fun FailedJobRow(record: JobRecord, onRetry: (JobRecord) -> Unit, onDismiss: (String) -> Unit) {
    // Failed rows use the plain untinted background with their own border colour.
    RowShell(false, Color(0xFFF1C4BE)) { FailedJobRowContent(record, onRetry, onDismiss) }
}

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
    onDismiss: (String) -> Unit,
) {
    // Error icon.
    Box(modifier = Modifier.width(38.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(Color(0xFFFBE4E1), CircleShape),
            contentAlignment = Alignment.Center,
        ) { BasicText("!", style = TextStyle(color = Mtc.bad, fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
    }

    // Name + hint reason (translated when possible).
    val hint = if (record.messageKey.startsWith("job.")) L10n.tryT("hint." + record.messageKey) else null
    // The hint is looked up only for message keys that start with "job.", by putting "hint." in
    // front, so "job.x" gives "hint.job.x". Unlike GroupHeader, the original prefix is kept.
    Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
        BasicText(record.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = TextStyle(color = Mtc.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        // Error phrase in the bad color (falls back to "job.failed" when there's no key),
        // followed by the hint, if any.
        BasicText(
            buildAnnotatedString {
                withStyle(SpanStyle(color = Mtc.bad)) {
                    // An empty messageKey falls back to the generic failed text. A free-form
                    // message, when present, follows in the same bad colour.
                    append(L10n.t(record.messageKey.ifEmpty { "job.failed" }))
                    if (record.message.isNotEmpty()) append("  ·  " + record.message)
                }
                // The hint goes on its own line in the muted base style. This text has no
                // maxLines, so it can wrap.
                if (hint != null) {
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
            // The Retry lambda passes the whole record, not just its id.
            SmallButton(L10n.t("job.retry"), onClick = { onRetry(record) })
        }
        // Dismiss is always shown. It gets top padding only when Retry sits above it.
        SmallButton(L10n.t("job.dismiss"), modifier = Modifier.padding(top = if (record.canRetry) 6.dp else 0.dp),
            onClick = { onDismiss(record.id) })
    }
}

// Language picker: an "auto" entry followed by every known language; picking "auto" reports an empty code.
@Composable
fun LangPanel(current: String, auto: Boolean, onPick: (String) -> Unit) = PanelShell(210.dp, 400.dp, { BasicText(L10n.t("app"), Modifier, TextStyle(Mtc.ink, 16.sp, FontWeight.SemiBold)) }) {
    // This body has no scroll of its own, so a language list taller than 400 dp is cut off by
    // PanelShell's cap.
    Column {
        LangRow(null, L10n.t("settings.lang.auto"), auto) { onPick("") }
        // A language row is selected only when auto is off and its code equals current. When auto
        // is on, only the auto row is highlighted.
        L10n.languages.forEach { (code, name) -> LangRow(code, name, !auto && code == current) { onPick(code) } }
    }
}

// One row of the language list; the selected row is highlighted and shown in semi-bold.
@Composable private fun LangRow(code: String?, name: String, on: Boolean, onClick: () -> Unit) {
    // Background, then clickable, then padding: the highlight and the touch area both span the
    // full padded row.
    Row(Modifier.fillMaxWidth().background(if (on) Color(0xFFF6ECF6) else Color.Transparent, RoundedCornerShape(9.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The auto row has no code, so an empty box of flag size keeps the names aligned.
        if (code != null) Flag(code, Modifier.size(22.dp, 14.dp)) else Box(Modifier.size(22.dp, 14.dp))
        BasicText(name, Modifier.padding(start = 10.dp), TextStyle(Mtc.ink, 14.sp, if (on) FontWeight.SemiBold else FontWeight.Normal))
    }
}

/**
 * Lays out the job groups in one scrolling column. It writes each group's position into anchors
 * and tints the group whose serial matches highlightSerial.
 */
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
    onCancel: (String) -> Unit,
) {
    if (groups.isEmpty()) {
        BasicText(
            text = L10n.t("jobs.empty"),
            style = TextStyle(color = Mtc.muted, fontSize = 13.sp),
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 14.dp),
        )
        // Returning early builds no scroll column and writes no anchors. Positions written by
        // earlier layouts stay in the map, since nothing here removes them.
        return
    }
    // 外层纵向滚动：多打印机分组内容超过可视区域时自动出现滚动条。
    // 各打印机分组的位置用 onGloballyPositioned 登记在 anchors 里。
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.verticalScroll(listState),
    ) {
        // All groups compose at once inside verticalScroll. Every group is therefore laid out and
        // has an anchor even when scrolled out of view, which lets a reveal find groups far down
        // the list.
        for (grp in groups) {
            // serial 比较不区分大小写，命中的分组高亮显示。
            val isHi = highlightSerial != null && grp.serial.equals(highlightSerial, ignoreCase = true)
            // The bottom padding sits outside the tint, so the highlight never covers the 8 dp
            // gap. The tint is highlightAlpha times 0.33: 1 right after a reveal gives 0.33, and
            // 0.5 mid-fade gives 0.165. Reading the animated value here recomposes the group on
            // every frame of the fade.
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
                        // pass. The key is the upper-cased serial, matching the reveal
                        // lookup.
                        anchors[grp.serial.uppercase()] = p.y.toInt()
                    }
                    .background(
                        color = if (isHi) Color(0xFFE88A1A).copy(alpha = highlightAlpha.value * 0.33f)
                        else Color.Transparent,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(start = 6.dp, end = 6.dp, top = 4.dp),
            ) {
                // The group title is deviceNameFor applied to the group's serial.
                GroupHeader(grp, deviceNameFor(grp.serial))
                for (rec in grp.jobs) {
                    // Only failed jobs get retry and clear-failed actions. Every other state gets
                    // cancel alone.
                    if (rec.state == JobState.Failed) {
                        FailedJobRow(rec, onRetry, onClearFailed)
                    } else {
                        JobRow(rec, onCancel)
                    }
                }
            }
        }
    }
}
