/*
 * Draws the app's top chrome in Compose: a header band, a tab strip, and two drawing helpers that
 * they use. Header paints its own background in drawBehind: a gradient, rings of translucent
 * circles and a glint moved by an infinite animation. It then picks a compact or wide layout from
 * the width it is given. The caller supplies every count, label and click handler, so the only
 * state kept here is the animation value and an interaction source. TabStrip lays out equal-width
 * tabs and calls TabGlyph to stroke each SVG icon, while Flag paints a small flag for a language
 * code on a grid 22 units wide.
 */
package com.calvetor.np2900w.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * App chrome: the header (logo, model name, copyright, jobs, bell and
 * language chip) and the tab strip.
 */

@Composable
fun Header(
    copyright: String,
    langName: String,
    langCode: String,
    jobsCount: Int,
    jobsHand: Boolean,
    bellCount: Int,
    onJobs: () -> Unit,
    onBell: () -> Unit,
    onLang: () -> Unit,
    onBackground: () -> Unit = {},
) {
    // sheen climbs linearly from 0 to 1 over 9 seconds and then restarts. Only the drawBehind
    // lambda reads it, so each frame redraws the background without laying out the children again.
    val sheen by rememberInfiniteTransition("sheen").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart),
        label = "x",
    )
    // A remembered interaction source together with indication = null makes the whole band
    // clickable without drawing a ripple over it, and the source stays the same across
    // recompositions.
    val bgInteraction = remember { MutableInteractionSource() }
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(86.dp)
            // Taps on empty header areas go to onBackground; the icon
            // buttons + language chip keep their own clicks.
            .clickable(interactionSource = bgInteraction, indication = null, onClick = onBackground)
            .drawBehind {
                // gradient + brand floating circles + diagonal sheen glint
                drawRect(Brush.linearGradient(listOf(Mtc.deep, Mtc.purple),
                    Offset(0f, 0f), Offset(size.width, size.height * 0.9f)))
                // The rings are centred 190dp in from the right edge and 43dp down, which is half
                // of the 86dp height. Their radii step by 15dp, and the largest ring (43 + 59 =
                // 102dp) reaches past the band's bottom edge.
                val cc = Offset(size.width - 190.dp.toPx(), 43.dp.toPx())
                for (r in listOf(14, 29, 44, 59))
                    drawCircle(Color(0x1EFFFFFF), radius = r.dp.toPx(),
                        center = cc, style = Stroke(2.dp.toPx()))
                // Over one cycle the glint moves from x = -120dp to width + 120dp, so it starts
                // and ends out of view. On a 400dp header, travel is 640dp, and at sheen 0.5 the
                // shape's top-left corner sx is -120 + 320 = 200dp.
                val w = 46.dp.toPx(); val travel = size.width + 240.dp.toPx()
                val sx = -120.dp.toPx() + sheen * travel
                // The glint is a parallelogram leaning left. Its top edge runs from sx to sx+46dp
                // and its bottom edge from sx-30dp to sx+16dp.
                val glint = Path().apply {
                    moveTo(sx, 0f); lineTo(sx + w, 0f)
                    lineTo(sx + 16.dp.toPx(), size.height); lineTo(sx - 30.dp.toPx(), size.height); close()
                }
                drawPath(glint, Color(0x12FFFFFF))
            }
    ) {
        // maxWidth is the incoming constraint from BoxWithConstraints, so the layout switches at a
        // width of 600dp rather than on device type.
        if (maxWidth < 600.dp) {
            // Compact layout: smaller logo and text, the language chip
            // shrinks to a round flag button.
            Image(painterResource(R.drawable.mtc_logo), "MTC",
                Modifier.padding(start = 14.dp, top = 14.dp).height(30.dp),
                contentScale = ContentScale.FillHeight)
            // The model name and subtitle sit at fixed offsets rather than next to the logo, so a
            // wider rendered logo would overlap them unless these x values are changed too.
            BasicText("NP2900W",
                Modifier.offset(x = 118.dp, y = 11.dp),
                style = TextStyle(Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold))
            BasicText("MONO LASER PRINTER",
                Modifier.offset(x = 119.dp, y = 39.dp),
                style = TextStyle(Color(0xDCFFFFFF), fontSize = 8.5.sp, fontWeight = FontWeight.Bold))
            BasicText(copyright,
                Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 8.dp),
                style = TextStyle(Color(0xB8FFFFFF), fontSize = 10.sp),
                maxLines = 1)
            // In compact mode the three controls sit 2dp apart and are aligned to the top.
            Row(Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top) {
                // The Jobs button takes the busy colour only while jobsHand is true and otherwise
                // uses grey, the same as in the wide layout.
                HeaderButton(Panel.Jobs, jobsCount,
                    if (jobsHand) Mtc.busy else Color(0xFF8A808C), 30.dp, onJobs)
                HeaderButton(Panel.Bell, bellCount, Color(0xFFE53935), 30.dp, onBell)
                // The outer 34dp box gives a tap area a little larger than the visible 30dp white
                // circle.
                Box(Modifier.size(34.dp).clickable(onClick = onLang), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(30.dp).background(Color.White, CircleShape)
                        .border(1.dp, Color(0x5A5E185B), CircleShape),
                        contentAlignment = Alignment.Center) {
                        // Flag scales its fixed-unit shapes by width. At 18×12dp one unit is about
                        // 0.82dp, so shapes set in units span about 11.5dp of the 12dp height,
                        // while the h-based stripes fill the whole height.
                        Flag(langCode, Modifier.size(18.dp, 12.dp))
                    }
                }
            }
        } else {
            Image(painterResource(R.drawable.mtc_logo), "MTC",
                Modifier.padding(start = 18.dp, top = 20.dp).height(42.dp),
                contentScale = ContentScale.FillHeight)
            BasicText("NP2900W",
                Modifier.offset(x = 170.dp, y = 12.dp),
                style = TextStyle(Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold))
            BasicText("MONO LASER PRINTER",
                Modifier.offset(x = 172.dp, y = 56.dp),
                style = TextStyle(Color(0xDCFFFFFF), fontSize = 10.5.sp, fontWeight = FontWeight.Bold))
            BasicText(copyright,
                Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 10.dp),
                style = TextStyle(Color(0xB8FFFFFF), fontSize = 11.sp),
                maxLines = 1)
            // The wide layout uses spacer boxes of 6dp and 9dp instead of spacedBy, because the
            // two gaps differ.
            Row(Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 19.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                HeaderButton(Panel.Jobs, jobsCount,
                    if (jobsHand) Mtc.busy else Color(0xFF8A808C), 30.dp, onJobs)
                Box(Modifier.width(6.dp))
                HeaderButton(Panel.Bell, bellCount, Color(0xFFE53935), 30.dp, onBell)
                Box(Modifier.width(9.dp))
                // The language chip is a fixed 132dp pill; the 15dp corner radius is half of its
                // 30dp height, which makes the ends fully round.
                Row(
                    Modifier.width(132.dp).height(30.dp)
                        .background(Color.White, RoundedCornerShape(15.dp))
                        .border(1.dp, Color(0x5A5E185B), RoundedCornerShape(15.dp))
                        .clickable(onClick = onLang),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Flag(langCode, Modifier.padding(start = 12.dp).size(22.dp, 14.dp))
                    // weight(1f) gives the name whatever width is left after the flag and the
                    // arrow, so a long name is cut at one line instead of pushing the arrow out of
                    // the chip.
                    BasicText(langName, Modifier.padding(start = 6.dp).weight(1f),
                        style = TextStyle(Color(0xFF333333), fontSize = 12.5.sp), maxLines = 1)
                    Canvas(Modifier.padding(end = 13.dp).size(9.dp, 6.dp)) {
                        // The arrow is a downward triangle whose top edge spans the full canvas
                        // width, with its point at the bottom centre.
                        val arrow = Path().apply { moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height); close() }
                        drawPath(arrow, Mtc.deep)
                    }
                }
            }
        }
    }
}

/** Strokes an SVG path-data glyph, scaled and centred to fit its canvas. */
@Composable
fun TabGlyph(data: String, color: Color, modifier: Modifier = Modifier.size(15.dp)) {
    // The path string is parsed only when data changes, and the resulting Path is reused on every
    // draw.
    val shape = remember(data) { PathParser().parsePathString(data).toPath() }
    Canvas(modifier) {
        val stroke = 1.8.dp.toPx()
        // The bounds are in the path's own units and need not start at the origin.
        val bounds = shape.getBounds()
        // fit takes the smaller of the horizontal and vertical scales so the whole path fits,
        // leaving a stroke-width margin so the round caps are not clipped. The 0.01 floor avoids
        // dividing by zero for a purely horizontal or vertical line. Example: a 15px canvas with a
        // 1.8px stroke and a path 24 units wide gives fit = 13.2 / 24 = 0.55.
        val fit = minOf(
            (size.width - stroke) / maxOf(bounds.width, 0.01f),
            (size.height - stroke) / maxOf(bounds.height, 0.01f),
        )
        // These offsets centre the scaled bounds and subtract the bounds' scaled left/top so that
        // paths not starting at 0 are shifted back. Example: left 2, width 20, fit 0.5 on a 15px
        // canvas gives dx = (15 - 10) / 2 - 1 = 1.5.
        val dx = (size.width - bounds.width * fit) / 2f - bounds.left * fit
        val dy = (size.height - bounds.height * fit) / 2f - bounds.top * fit
        translate(dx, dy) {
            // Scaling about Offset.Zero inside the translate maps each path point p to d + fit·p
            // on screen, which is the mapping that dx and dy assume.
            scale(fit, fit, Offset.Zero) {
                // The stroke is drawn inside the scale, so its width is divided by fit to keep it
                // at 1.8dp on screen whatever the path's size.
                drawPath(shape, color = color, style = Stroke(
                    width = stroke / fit, cap = StrokeCap.Round, join = StrokeJoin.Round
                ))
            }
        }
    }
}

/**
 * Tab selector, selected tab sitting on white. When a tab gets narrower
 * than 120dp its icon is stacked above a smaller title.
 */
@Composable
fun TabStrip(titles: List<String>, selected: Int, icons: List<String> = emptyList(), dots: Set<Int> = emptySet(), onSelect: (Int) -> Unit) {
    // A grey 1dp hairline is drawn along the strip's bottom edge, behind the tabs.
    BoxWithConstraints(Modifier.fillMaxWidth().background(Mtc.tab).drawBehind {
        drawLine(Color(0xFFDADADA), Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f),
            strokeWidth = 1.dp.toPx())
    }) {
        // maxWidth divided by the number of titles is the width of each tab. Example: 5 tabs
        // across 500dp gives 100dp each, so icons stack above the text. An empty list skips the
        // division and never wraps.
        val wrap = titles.isNotEmpty() && maxWidth / titles.size < 120.dp
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Tabs are matched to selected by index, so a selected value outside the list
            // highlights no tab.
            titles.forEachIndexed { i, t ->
            val on = i == selected
            // The label is built once as a lambda, so all three layouts below share the same
            // colour, size and weight rules.
            val label: @Composable () -> Unit = {
                BasicText(t,
                    style = TextStyle(
                        if (on) Mtc.deep else Mtc.tabText,
                        fontSize = if (wrap) 11.5.sp else 12.5.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Icons are matched to titles by position; a shorter list, or the default empty one,
            // leaves the remaining tabs showing text only.
            val icon = icons.getOrNull(i)
            // Every tab gets an equal weight. The line at its right edge separates it from the
            // next tab, and the last tab also gets one.
            Box(Modifier.weight(1f).background(if (on) Color.White else Color.Transparent)
                .clickable { onSelect(i) }.drawBehind {
                    drawLine(Color(0xFFDDDDDD), Offset(size.width - 0.5f, 0f), Offset(size.width - 0.5f, size.height), strokeWidth = 1.dp.toPx())
                }
                .semantics { this.selected = on },
                contentAlignment = Alignment.Center) {
                if (icon == null) {
                    Box(Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart) { label() }
                } else if (wrap) {
                    Column(
                        Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        TabGlyph(icon, if (on) Mtc.purple else Mtc.tabText, Modifier.size(17.dp))
                        Box(Modifier.padding(top = 3.dp), contentAlignment = Alignment.TopStart) { label() }
                    }
                } else {
                    Row(
                        Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TabGlyph(icon, if (on) Mtc.purple else Mtc.tabText)
                        Box(Modifier.padding(start = 8.dp), contentAlignment = Alignment.TopStart) { label() }
                    }
                }
                // dots holds tab indexes, and only indexes that exist are checked, so other
                // numbers draw nothing. The dot is drawn after the content, so it sits on top at
                // the top-right corner.
                if (i in dots) {
                    Box(Modifier.align(Alignment.TopEnd).padding(top = 5.dp, end = 8.dp)
                        .size(7.dp).background(Mtc.purple, CircleShape))
                }
            }
            }
        }
    }
}

// ---- simple vector flags, keyed by language code ----------------------------
@Composable
fun Flag(code: String, modifier: Modifier) {
    // px is one unit of a grid 22 units wide. Most shapes are placed in units and assume a height
    // of about 14 units, while the stripes use h directly.
    Canvas(modifier) {
        val w = size.width; val h = size.height; val px = w / 22f
        // The star has 10 points alternating between radius r and 0.38r. It starts at -π/2 so the
        // first point faces straight up, and each step turns π/5 (36°).
        fun star(cx: Float, cy: Float, r: Float, color: Color) {
            val p = Path()
            for (i in 0 until 10) {
                val a = -PI / 2 + i * PI / 5
                val rr = if (i % 2 == 0) r else r * 0.38f
                val x = cx + (cos(a) * rr).toFloat(); val y = cy + (sin(a) * rr).toFloat()
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            p.close(); drawPath(p, color)
        }
        // band fills a full-width horizontal stripe starting at y with height bh.
        fun band(y: Float, bh: Float, color: Color) = drawRect(color, Offset(0f, y), Size(size.width, bh))
        // Codes are compared as exact strings, so any value not listed, including a different
        // case, falls through to the else branch.
        when (code) {
            "zh" -> { drawRect(Color(0xFFEE1C25)); star(4.5f * px, 4.5f * px, 3.2f * px, Color.Yellow)
                // Each pair is an (x, y) position in grid units for one of the small stars.
                listOf(9.5f to 1.7f, 11f to 4f, 11f to 6.8f, 9.5f to 9f)
                    .forEach { (x, y) -> star(x * px, y * px, 1.1f * px, Color.Yellow) } }
            "vi" -> { drawRect(Color(0xFFDA251D)); star(11f * px, 7f * px, 5f * px, Color(0xFFFFD700)) }
            "th" -> { drawRect(Color(0xFFA51931))
                // Later stripes paint over earlier ones. The light stripe covers h/6 to 5h/6, then
                // the dark stripe covers 2h/6 to 4h/6, leaving outer red edges of h/6 each.
                band(h / 6f, 4 * h / 6f, Color(0xFFF4F5F8)); band(2 * h / 6f, 2 * h / 6f, Color(0xFF2D2A4A)) }
            "my" -> { band(0f, h / 3f, Color(0xFFFECB00)); band(h / 3f, h / 3f, Color(0xFF34B233))
                band(2 * h / 3f, h / 3f, Color(0xFFEA2839)); star(11f * px, 7f * px, 5f * px, Color.White) }
            "lo" -> { drawRect(Color(0xFFCE1126)); band(h / 4f, h / 2f, Color(0xFF002868))
                drawCircle(Color.White, radius = 2.8f * px, center = Offset(11f * px, 7f * px)) }
            "km" -> { drawRect(Color(0xFF032EA1)); band(h / 4f, h / 2f, Color(0xFFE00025))
                // The white emblem is built from four rectangles in grid units: a base, a central
                // tower and two side towers.
                drawRect(Color.White, Offset(6.5f * px, 7.5f * px), Size(9f * px, 1.8f * px))
                drawRect(Color.White, Offset(10f * px, 4.4f * px), Size(2f * px, 3.2f * px))
                drawRect(Color.White, Offset(7.4f * px, 5.6f * px), Size(1.6f * px, 2f * px))
                drawRect(Color.White, Offset(13f * px, 5.6f * px), Size(1.6f * px, 2f * px)) }
            "hi" -> { band(0f, h / 3f, Color(0xFFFF9933)); band(h / 3f, h / 3f, Color.White)
                band(2 * h / 3f, h / 3f, Color(0xFF138808))
                // The circle is drawn as a 1-unit outline rather than filled.
                drawCircle(Color(0xFF000080), radius = 2f * px, center = Offset(11f * px, 7f * px),
                    style = Stroke(width = 1f * px)) }
            "ar" -> { band(0f, h / 3f, Color(0xFFCE1126)); band(h / 3f, h / 3f, Color.White)
                band(2 * h / 3f, h / 3f, Color.Black)
                drawRect(Color(0xFF007A3D), Offset(6.5f * px, 6.2f * px), Size(9f * px, 1.8f * px)) }
            else -> { // any other code: Union Jack
                val white = Color.White
                // The drawing order sets the layering: white diagonals first, then narrower red
                // diagonals on top, then the white cross, then the red cross. Each shape covers
                // the ones before it where they overlap.
                drawRect(Color(0xFF012169))
                drawLine(white, Offset(0f, 0f), Offset(w, h), strokeWidth = 3f * px)
                drawLine(white, Offset(0f, h), Offset(w, 0f), strokeWidth = 3f * px)
                drawLine(Color(0xFFC8102E), Offset(0f, 0f), Offset(w, h), strokeWidth = 1.4f * px)
                drawLine(Color(0xFFC8102E), Offset(0f, h), Offset(w, 0f), strokeWidth = 1.4f * px)
                drawRect(white, Offset(8.5f * px, 0f), Size(5f * px, h))
                drawRect(white, Offset(0f, 4.5f * px), Size(w, 5f * px))
                drawRect(Color(0xFFC8102E), Offset(9.75f * px, 0f), Size(2.5f * px, h))
                drawRect(Color(0xFFC8102E), Offset(0f, 5.75f * px), Size(w, 2.5f * px))
            }
        }
    }
}
