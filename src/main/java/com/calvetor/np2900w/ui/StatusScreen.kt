/*
 * Lays out a status view that stacks a hero card, a queue header and a queue list, with the list
 * filling the remaining height and the caller's callbacks passed through to them; heroFit
 * separately derives a hero width and side gap from a card width.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

@Composable
fun StatusScreen(
    model: StatusModel,
    onCancel: (String) -> Unit,
    onHeroTap: () -> Unit = {},
    fileButton: String = "",
    onContinue: (String) -> Unit = {},
    onTrayOk: () -> Unit = {},
) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 14.dp)) {
        // True when the padded width is under 520dp; HeroCard receives it as its second argument.
        val narrow = maxWidth < 520.dp
        // Narrow layout below 520dp.
        // Column{Hero, QueueHeader, weighted QueueList} — the queue takes the remaining height.
        Column(Modifier.fillMaxSize()) {
            HeroCard(model, narrow, onHeroTap, onCancel, fileButton, onContinue, onTrayOk)
            // The header count adds model.more to the number of listed queue entries.
            QueueHeader(model.queue.size + model.more)
            QueueList(model.queue, model.more, Modifier.weight(1f), onCancel)
        }
    }
}

private const val HERO_W = 248.5f
private const val HERO_H = 142f
/**
 * One purple tint serves as both the spot and ambient colour of the card's drop shadow.
 */
private val Shadow = Color(0xFF5E185B)

/** Hero sizing from the live card width: returns the hero width (at most [HERO_W])
 *  and the side gap, which is never negative. */
fun heroFit(cw: Float): Pair<Float, Float> {
    val lm = cw - 38f
    val maxInk = minOf(HERO_W, lm / 0.986f)
    // Example: cw 300 gives lm 262, width 248.5, and gap min(25.75, 16.98) = 16.98.
    val best = minOf((cw - maxInk) / 2f, lm - 0.986f * maxInk).coerceAtLeast(0f)
    return maxInk to best
}

/*
 * Draws the status screen's main card from one StatusModel: a printer illustration, a title, an
 * optional subtitle, a progress row, a hold notice and action buttons. The narrow flag picks the
 * layout. The wide layout places left and right fact columns beside a full-size hero. The narrow
 * layout scales the hero to the measured width and moves every fact into one row below the text.
 * All taps leave through callbacks, and the card keeps no state beyond remembered interaction
 * sources and click lambdas.
 */

@Composable
private fun HeroCard(
    model: StatusModel,
    narrow: Boolean,
    onHeroTap: () -> Unit,
    onCancel: (String) -> Unit,
    fileButton: String,
    onContinue: (String) -> Unit,
    onTrayOk: () -> Unit,
) {
    // The shadow, both backgrounds and the border share this shape, so all of them follow the same
    // 12 dp corners.
    val shape = RoundedCornerShape(12.dp)
    Box(Modifier.fillMaxWidth()) {
        // Modifier order matters here. The shadow goes first, so it draws beneath everything. The
        // opaque white fill comes before the translucent accent gradient, so the gradient (about
        // 11% alpha at the top, about 2% at the bottom) blends over white rather than over
        // whatever sits behind the card. Padding comes last, so only the content is inset.
        Column(
            Modifier
                .fillMaxWidth()
                .shadow(6.dp, shape, spotColor = Shadow, ambientColor = Shadow)
                .background(Color.White, shape)
                .background(
                    Brush.verticalGradient(
                        listOf(model.accent.copy(0.10980392f),
                               model.accent.copy(0.023529412f))
                    ), shape)
                .border(1.2.dp, Mtc.cardLine, shape)
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Printer illustration at width w; its height keeps the HERO_W : HERO_H (248.5 : 142) ratio.
            val heroContent = @Composable { w: Float ->
                PrinterHero(
                    model.mode, model.accent, model.wifi, model.wifiFlow, model.usb,
                    model.cloud || model.cloudJob,
                    Modifier
                        .size(w.dp, (HERO_H * w / HERO_W).dp)
                        .clickable(remember { MutableInteractionSource() }, null, onClick = onHeroTap),
                    model.paper,
                )
            }
            if (narrow) {
                // Hero scaled and shifted to fit the available width.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // heroFit gets the available width in dp and returns a pair. The first value
                    // is the hero width handed to heroContent, and the second is a start padding
                    // that shifts the hero sideways.
                    val (f, lift) = heroFit(maxWidth.value)
                    Box(Modifier.padding(start = lift.dp)) { heroContent(f) } } }
            else {
                // Both fact columns have weight 1f, so they split whatever width the hero leaves
                // over equally.
                Row(Modifier.fillMaxWidth(), Arrangement.Start,
                    Alignment.CenterVertically) {
                    // Left facts.
                    Column(Modifier.weight(1f).padding(start = 10.dp, top = 6.dp, end = 8.dp),
                        horizontalAlignment = Alignment.Start) {
                        model.factsLeft.forEach { FactView(it) } }
                    // At width HERO_W (248.5) the height works out to 142 * 248.5 / 248.5 = 142 dp, which
                    // is the illustration's natural size.
                    heroContent(HERO_W)
                    // The 56 dp top padding starts the right-hand facts lower than the left-hand
                    // ones.
                    Column(Modifier.weight(1f).padding(start = 8.dp, top = 56.dp, end = 10.dp),
                        horizontalAlignment = Alignment.End) {
                        model.factsRight.forEach { FactView(it, true) } } }
            }
            BasicText(
                model.title, Modifier.padding(top = 2.dp),
                TextStyle(
                    color = Mtc.titleOf(model.mode), fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                ),
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            // An empty subtitle is skipped entirely, so no blank 3 dp gap appears under the title.
            if (model.sub.isNotEmpty()) {
                BasicText(
                    model.sub, Modifier.padding(top = 3.dp).widthIn(max = 640.dp),
                    TextStyle(color = Mtc.muted, fontSize = 13.sp, textAlign = TextAlign.Center),
                )
            }
            if (model.showBar) {
                ProgressRow(model, onCancel)
            }
            // When hold is null, no notice is drawn.
            model.hold?.let {
                BasicText(
                    it, Modifier.padding(top = 6.dp).widthIn(max = 600.dp),
                    TextStyle(color = Mtc.amberText, fontSize = 12.sp, textAlign = TextAlign.Center),
                )
            }
            // The continue button exists only while continueId is non-null, and it reports that id
            // back.
            model.continueId?.let { jid ->
                val label = L10n.t("dup.go")
                // The remember call is keyed on both the id and the callback. The lambda is
                // rebuilt only when either one changes, so it never reports a stale id.
                val onClick = remember(jid, onContinue) { { onContinue(jid) } }
                SmallButton(label, Modifier.padding(top = 10.dp), onClick = onClick)
            }
            // The tray button shows only while trayGate is true.
            if (model.trayGate) {
                SmallButton(L10n.t("tray.ok"), Modifier.padding(top = 10.dp), onClick = onTrayOk)
            }
            // The narrow layout concatenates the facts, left list first and right list second,
            // into a single spaced row.
            if (narrow) {
                // At this width all facts are shown compactly in one row under the hero.
                Row(Modifier.padding(top = 10.dp), Arrangement.spacedBy(18.dp),
                    Alignment.Top) {
                    (model.factsLeft + model.factsRight).forEach {
                        FactView(it) } } }
        }
        // The file button floats over the card's top-end corner.
        if (fileButton.isNotEmpty()) {
            // The button is a later child of the outer Box, so it paints over the card. It reuses
            // onHeroTap, so tapping it has the same effect as tapping the illustration.
            FileButton(fileButton, !narrow,
                Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp),
                onHeroTap)
        }
    }
}

/*
 * Draws two small pieces of the status screen: a rounded, clickable file button and a labelled
 * fact column. The button paints a document-with-down-arrow icon on a Canvas in a 24-unit
 * coordinate space, scaled to its 22.dp size, and can add a text label after it. The fact view
 * stacks an uppercased label over a value, and both can be right-aligned together. Colors come
 * from Mtc, and the casing locale comes from L10n.
 */
/** Rounded file button: document icon with a down arrow and an optional label. */
@Composable
private fun FileButton(label: String, showLabel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The background and border both use this one shape, so the purple outline follows the white
    // fill exactly.
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = modifier
            .height(40.dp).widthIn(min = 40.dp)
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.purple, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (showLabel) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {            // 24-unit viewBox
            // This converts 24-unit coordinates to pixels. For example, at density 2 the canvas is
            // 44px wide, so s is about 1.83, and the stroke widths scale the same way.
            val s = size.width / 24f
            val st = Stroke(1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // document body (folded corner)
            val body = androidx.compose.ui.graphics.Path().apply {
                moveTo(5f * s, 3f * s); lineTo(14f * s, 3f * s); lineTo(19f * s, 8f * s)
                lineTo(19f * s, 21f * s); lineTo(5f * s, 21f * s); close()
            }
            // The body is filled first and stroked second, so the outline sits on top of the wash
            // fill.
            drawPath(body, Mtc.wash)
            drawPath(body, Mtc.deep, style = st)
            // This path stays open because it is only stroked, drawing the folded-corner crease.
            val fold = androidx.compose.ui.graphics.Path().apply {
                moveTo(14f * s, 3f * s); lineTo(14f * s, 8f * s); lineTo(19f * s, 8f * s)
            }
            drawPath(fold, Mtc.deep, style = st)
            // The shaft ends at y 17.5 and the chevron tip is at 17.8, so the round caps overlap
            // and the arrow looks joined.
            drawLine(Mtc.purple, Offset(12f * s, 10.5f * s), Offset(12f * s, 17.5f * s), 2f * s, StrokeCap.Round)
            drawPath(androidx.compose.ui.graphics.Path().apply {
                moveTo(9f * s, 14.8f * s); lineTo(12f * s, 17.8f * s); lineTo(15f * s, 14.8f * s)
            }, Mtc.purple, style = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        if (showLabel) {
            BasicText(
                text = label,
                modifier = Modifier.padding(start = 6.dp),
                style = TextStyle(color = Mtc.deep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1
            )
        }
    }
}

/** Fact column: tiny uppercase label over a value. */
@Composable
private fun FactView(fact: Fact, right: Boolean = false) {
    // A single flag sets both the text alignment and the column alignment, so the label and value
    // always line up on the same side.
    val align = if (right) TextAlign.End else TextAlign.Start
    Column(
        modifier = Modifier.padding(bottom = 9.dp).widthIn(max = 210.dp),
        horizontalAlignment = if (right) Alignment.End else Alignment.Start
    ) {
        // Uppercasing uses L10n.locale rather than the default, so locale-specific case rules
        // apply to the label.
        BasicText(
            text = fact.label.uppercase(L10n.locale),
            style = TextStyle(
                color = Mtc.factLabel,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = align
            ),
            maxLines = 1
        )
        // Only the value gets an ellipsis. A long label is clipped at one line within the 210dp
        // maximum width.
        BasicText(
            text = fact.value,
            modifier = Modifier.padding(top = 1.dp),
            style = TextStyle(
                color = fact.color ?: Mtc.factValue,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = align
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/*
 * Draws one row of a job status display: a rounded progress bar painted on a Canvas in the model's
 * accent colour, an optional right-aligned page count, and an optional cancel button. The fill
 * width comes from the model's fraction, or spans the whole track when the job is indeterminate.
 * While barMoving is set, a looping animated value slides a lighter band across the fill;
 * otherwise the fill has a fixed gradient.
 */
// Progress bar row: the bar fill, the page count, and the cancel button.
@Composable private fun ProgressRow(model: StatusModel, onCancel: (String) -> Unit) {
    // Sweep offset from -1 to 1, moving a highlight across the fill while the bar is moving.
    val inf = rememberInfiniteTransition(label = "bar")
    // The transition keeps running even when barMoving is false, and s jumps back to -1 every 1800
    // ms.
    val s by inf.animateFloat(
        -1f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "s",
    )
    // An indeterminate job ignores fraction and fills the whole track.
    val frac = if (model.indeterminate) 1f else model.fraction
    Row(Modifier.padding(top = 12.dp).widthIn(max = 540.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.weight(1f).height(10.dp)) {
            // Half the height as the radius gives round ends, so a 10dp bar has 5dp corners.
            val r = CornerRadius(size.height / 2)
            // faint track
            drawRoundRect(model.accent.copy(alpha = 0.13333334f), cornerRadius = r)
            // For example, a 400px track at fraction 0.25 gives a 100px fill.
            val fw = size.width * frac
            // At zero width only the track is drawn.
            if (fw > 0f) {
                // An indeterminate bar is drawn with a fainter fill.
                val a = if (model.indeterminate) 0.45f else 1f
                val brush = if (model.barMoving) {
                    val lit = Mtc.lighten(model.accent, 0.45f)
                    // The gradient spans fw pixels from off, so the band's centre sits at off +
                    // fw/2. With fw = 100, s = -1 puts it at -50, s = 0 at 50 and s = 1 at 150,
                    // outside the fill on both ends.
                    val off = s * fw
                    Brush.horizontalGradient(
                        0f to model.accent, 0.38f to model.accent, 0.5f to lit,
                        0.62f to model.accent, 1f to model.accent,
                        startX = off, endX = off + fw)
                } else {
                    // The gradient is stretched over the fill only, so it ends in the full accent
                    // colour at the fill's edge.
                    Brush.horizontalGradient(
                        listOf(Mtc.lighten(model.accent, 0.2f), model.accent),
                        startX = 0f, endX = fw)
                }
                drawRoundRect(brush = brush, size = Size(fw, size.height),
                    cornerRadius = r, alpha = a)
            }
        }
        // An empty page text leaves out the label and its 12dp gap.
        if (model.pagesText.isNotEmpty()) {
            BasicText(model.pagesText,
                Modifier.padding(start = 12.dp).widthIn(min = 64.dp),
                TextStyle(color = Mtc.ink2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End),
                maxLines = 1)
        }
        // The button appears only when cancelId is set, and it passes that same id to onCancel.
        model.cancelId?.let { jobId ->
            SmallButton(L10n.t("job.cancel"), Modifier.padding(start = 12.dp),
                enabled = model.cancelEnabled) { onCancel(jobId) }
        }
    }
}

/*
 * Draws the header row above the print queue: a small purple icon of three rounded strokes, a
 * localized label, and, only when the count is positive, a pill badge showing the count.
 * Everything sits in one vertically centered Row, and the icon is drawn on a Canvas in a 16-unit
 * grid so it scales with its box.
 */
@Composable
private fun QueueHeader(count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 16.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // queue icon (three horizontal lines), purple
        Canvas(modifier = Modifier.size(16.dp)) {
            // s maps the 16-unit design grid to pixels; at 16.dp on a density-2 screen the width
            // is 32px, so s is 2 and a y of 4 lands at 8px.
            val s = size.width / 16f
            val color = Mtc.purple
            // The stroke width is scaled by s as well, so the lines keep their proportions at any
            // density.
            val sw = 1.6f * s
            drawLine(
                color = color,
                start = Offset(2.5f * s, 4f * s),
                end = Offset(13.5f * s, 4f * s),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(2.5f * s, 8f * s),
                end = Offset(13.5f * s, 8f * s),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
            // The third line ends at 9.5 rather than 13.5, so it is shorter than the two above it.
            drawLine(
                color = color,
                start = Offset(2.5f * s, 12f * s),
                end = Offset(9.5f * s, 12f * s),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
        }
        BasicText(
            L10n.t("status.queue"),
            modifier = Modifier.padding(start = 8.dp),
            style = TextStyle(color = Mtc.deep, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        )
        // A count of zero or less shows no badge.
        if (count > 0) {
            // widthIn(min = 20.dp) sits between the background and the inner padding, so a single
            // digit still gets a pill at least 20dp wide, while longer numbers widen it.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .background(Mtc.purple, RoundedCornerShape(9.dp))
                    .widthIn(min = 20.dp)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    count.toString(),
                    style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/*
 * Draws a rounded white card with a shadow that lists queue entries, and shows an empty state when
 * there is nothing to list. When `queue` is empty and `more` is zero, it shows a centred circle
 * holding a hand-drawn tray icon, with a localized caption under it. Otherwise it shows a
 * scrolling column with one `QueueRow` per entry, then a localized line with the `more` count.
 * `onCancel` is passed unchanged to every row.
 */

@Composable
private fun QueueList(
    queue: List<QueueLine>,
    more: Int,
    modifier: Modifier,
    onCancel: (String) -> Unit,
) {
    // The shadow, background and border share one 12.dp shape so their corners match. Because the
    // elevation is above zero, `shadow` also clips the modifiers and content that follow it to
    // that shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                4.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = Shadow,
                spotColor = Shadow,
            )
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.2.dp, Mtc.cardLine, RoundedCornerShape(12.dp)),
    ) {
        // Both tests must hold. An empty `queue` with `more` = 3 takes the list branch and shows
        // only the "more" line.
        if (queue.isEmpty() && more == 0) {
            // Empty-state illustration + caption.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .size(46.dp)
                        .background(Mtc.tint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.size(22.dp)) {
                        // `s` scales a 22-unit design grid to the canvas width in pixels. A 22.dp
                        // canvas at density 2.0 is 44 px wide, so `s` = 2.0.
                        val s = size.width / 22f
                        val stroke = Color(0xFFB3A6B6)
                        // Tray outline plus its inner slot, drawn as one stroked path.
                        val tray = Path().apply {
                            // The closed outline has a top edge from x=6 to x=16 at y=4. It slants
                            // out to both sides at y=12 and drops to a flat bottom at y=18.
                            moveTo(2f * s, 12f * s)
                            lineTo(6f * s, 4f * s)
                            lineTo(16f * s, 4f * s)
                            lineTo(20f * s, 12f * s)
                            lineTo(20f * s, 18f * s)
                            lineTo(2f * s, 18f * s)
                            close()
                            // A second open subpath runs across at y=12 and dips to y=14.5 between
                            // x=9 and x=13, which draws the inner slot.
                            moveTo(2f * s, 12f * s)
                            lineTo(7.5f * s, 12f * s)
                            lineTo(9f * s, 14.5f * s)
                            lineTo(13f * s, 14.5f * s)
                            lineTo(14.5f * s, 12f * s)
                            lineTo(20f * s, 12f * s)
                        }
                        // The stroke width also scales with `s`, so the icon keeps its proportions
                        // at any density.
                        drawPath(tray, stroke, style = Stroke(1.7f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                BasicText(
                    L10n.t("status.queue.empty"),
                    Modifier.padding(top = 10.dp),
                    TextStyle(color = Mtc.muted, fontSize = 12.5.sp),
                )
            }
        } else {
            // `padding` comes after `verticalScroll`, so the 8.dp inset scrolls with the rows
            // instead of staying fixed at the card edge.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
            ) {
                for (q in queue) QueueRow(q, onCancel)
                // The line appears only for positive counts, so zero or negative values add
                // nothing after the rows.
                if (more > 0) {
                    BasicText(
                        L10n.f("status.more", more),
                        Modifier.padding(start = 46.dp, top = 2.dp, bottom = 8.dp),
                        TextStyle(color = Mtc.muted, fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/*
 * Renders one print-queue entry as a rounded card row: a numbered badge, a one-line owner and
 * job-name label with an optional page-count line, a tag pill and, when the entry has a cancel id,
 * a cancel button that passes that id to the callback. Entries with mine set get the tint fill, a
 * purple-toned border and a purple badge with white digits.
 */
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
