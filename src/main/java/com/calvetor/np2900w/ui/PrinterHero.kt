/*
 * Draws an animated printer portrait on a Compose Canvas, laid out on a fixed 280×160 design grid
 * and scaled uniformly to fit. PrinterHero runs a frame clock and feeds each new paper reading
 * into a remembered PaperTrack. On every frame it converts the clock to seconds and passes it,
 * with the scene from track.at(t), to drawHero. drawHero turns the mode into LED, aura and badge
 * alphas through breathe, blink and wavePulse. It then paints the aura, shadow, body, paper,
 * covers, LEDs, connectivity cluster and status badge in that order, so later parts overlay
 * earlier ones. Every animation is a pure function of the clock time, so no per-animation state is
 * kept.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.calvetor.np2900w.core.PaperReading
import com.calvetor.np2900w.core.PaperScene
import com.calvetor.np2900w.core.PaperTrack
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow

// design grid of the artwork
private const val H = 160f
/**
 * Width of the design grid in the same units as H; every coordinate in drawHero and drawPaper is
 * expressed in these units.
 */
private const val W = 280f

private val Ink = Color(0xFF211A26)
private val SheetFill = Color(0xFFCFE4FC)
private val SheetLine = Color(0xFF255A9C)
private val MovingFill = Color(0xFFB9D8FA)
private val MovingLine = Color(0xFF1D4F8F)
private val PrintFill = Color(0xFF97AECB)
private val BandFill = Color(0xFF93278F)
private val Amber = Color(0xFFE88A1A)
private val Off = Color(0xFFB8B0BC)

/** Animated printer portrait.
 *
 *  Animation per mode:
 *   - Ready: the aura breathes.
 *   - Receiving: the core blinks, the aura breathes.
 *   - Printing: the core blinks more slowly, the aura breathes.
 *   - Waiting: core and aura breathe.
 *   - Attention/Error: core and transmitter blink, the status badge pulses.
 *
 *  The rear connectivity cluster shows the cloud, the Wi-Fi waves or the USB adapter.
 */
@Composable
fun PrinterHero(
    mode: HeroMode,
    accent: Color,
    wifi: Boolean,
    /** Wi-Fi traffic is flowing right now — a pale pulse travels the dot and the arcs */
    wifiFlow: Boolean,
    usb: Boolean,
    /** The active printer is cloud-bound — cluster shows the cloud
     *  rather than the waves. */
    cloud: Boolean = false,
    modifier: Modifier = Modifier,
    paper: PaperReading = PaperReading.NONE,
) {
    // frame clock in ms; every blink and breath is derived from it
    var clock by remember { mutableLongStateOf(0L) }
    // Writing clock on every frame invalidates the Canvas, so it redraws each frame; the loop
    // lives as long as the composition and is cancelled with it.
    LaunchedEffect(Unit) { while (true) withFrameMillis { clock = it } }
    // the paper track is stateful, hence remembered across frames; it is fed each new reading
    val track = remember { PaperTrack() }
    // Keyed on paper, so the effect restarts on every new reading and hands it to the track once,
    // stamped with the next frame time in seconds, the same timebase as t below.
    LaunchedEffect(paper) {
        withFrameMillis { track.read(paper, it / 1000.0) }
    }
    // Pins the layout direction to left-to-right for the canvas, so the drawing sees the same
    // direction whatever the surrounding locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    Canvas(modifier) {
        val t = clock / 1000.0
        // uniform scale to preserve aspect ratio + centred
        val s = min(size.width / W, size.height / H)
        val ox = (size.width - W * s) / 2f
        val oy = (size.height - H * s) / 2f
        // The translate is outside the scale, so ox and oy stay in pixels while drawHero works
        // purely in grid units.
        withTransform({ translate(ox, oy) }) {
            withTransform({ scale(s, s, Offset.Zero) }) {
                drawHero(t, mode, accent, wifi, wifiFlow, usb, cloud, track.at(t))
            }
        }
    }
    }
}

/**
 * Builds a triangle wave with period 2·sec and eases it with a half cosine, going from → to →
 * from. With sec = 2.6: t = 1.3 gives frac 0.5 and weight 0.5, the midpoint; t = 2.6 gives weight
 * 1, reaching to; t = 5.2 wraps back to from.
 */
private fun breathe(t: Double, from: Float, to: Float, sec: Double): Float {
    val frac = t % (2.0 * sec) / sec
    val w = (1.0 - cos((if (frac < 1.0) frac else 2.0 - frac) * PI)) / 2.0
    return from + (to - from) * w.toFloat()
}
/**
 * Square wave: full alpha for the first half of each 2·half period, then 0.15. With half = 0.5, t
 * = 0.7 gives 0.7 % 1.0 ≥ 0.5, so 0.15.
 */
private fun blink(t: Double, half: Double): Float =
    if (t % (2.0 * half) < half) 1f else 0.15f

/**
 * Draws in grid units and relies on painter's order. The body and LEDs may sit inside a dimming
 * layer; the connectivity cluster and badge are drawn after that layer closes.
 */
private fun DrawScope.drawHero(
    t: Double, mode: HeroMode, accent: Color, wifi: Boolean, wifiFlow: Boolean, usb: Boolean,
    cloud: Boolean, paper: com.calvetor.np2900w.core.PaperScene,
) {
    // --- network leds ---
    val offline = mode == HeroMode.Offline
    // Ready uses the good colour regardless of accent; every other mode except Offline follows the
    // accent.
    val ledColor = when (mode) { HeroMode.Offline -> Off; HeroMode.Ready -> Mtc.good; else -> accent }
    // the transmitter glow stays lit unless offline; it blinks on attention and error
    var gridAlpha = if (offline) 0f else 0.6f
    // core (data LED), aura + status badge
    var core = 1f; var aura = 1f; var status = 1f
    // Offline keeps core, aura and status at 1, but it zeroes the glow and later dims the body.
    // Attention and Error blink core and glow with the same half period, so the two stay in phase.
    when (mode) {
        HeroMode.Offline -> {}
        HeroMode.Ready -> { aura = breathe(t, 0.55f, 1f, 2.6) }
        HeroMode.Receiving -> { core = blink(t, 0.35); aura = breathe(t, 0.6f, 1f, 1.4) }
        HeroMode.Printing -> { core = blink(t, 0.6); aura = breathe(t, 0.6f, 1f, 1.4) }
        HeroMode.Waiting -> { core = breathe(t, 0.35f, 1f, 1.2); aura = breathe(t, 0.5f, 0.9f, 2.0) }
        HeroMode.Attention, HeroMode.Error -> {
            core = blink(t, 0.5); gridAlpha = blink(t, 0.5); status = breathe(t, 0.55f, 1f, 0.9)
        }
    }
    val auraColor = if (offline) Mtc.gray else accent

    // breathing aura behind the whole unit, squashed into an ellipse
    withTransform({ scale(1f, 0.704f, Offset(140f, 80f)) }) {
        // A 125-radius circle centred at (140, 80), squashed vertically about its own centre. The
        // aura alpha multiplies the gradient's stop alphas.
        drawCircle(
            brush = Brush.radialGradient(
                0f to auraColor.copy(alpha = 0.21960784f),
                0.6f to auraColor.copy(alpha = 0.078431375f),
                1f to auraColor.copy(alpha = 0f),
                center = Offset(140f, 80f), radius = 125f,
            ),
            radius = 125f, center = Offset(140f, 80f), alpha = aura,
        )
    }

    // minimal ground shadow — a single soft ellipse under the unit
    withTransform({ scale(1f, 0.06837607f, Offset(140f, 151f)) }) {
        // Flattened about (140, 151), so the shadow stays anchored under the unit.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0x2A000000), Color(0)),
                center = Offset(140f, 151f), radius = 117f,
            ),
            radius = 117f, center = Offset(140f, 151f),
        )
    }

    // Offline idles the whole unit dim. Layer opacity is applied as a single group alpha.
    val bodyAlpha = if (offline) 0.45f else 1f
    // One saveLayer composites everything up to the restore below at a single alpha. This keeps
    // overlapping fills and outlines from showing through each other, as they would with per-draw
    // alpha. The flag gates both the save and the restore, so they always pair.
    val bodyNeedsLayer = bodyAlpha < 1f
    if (bodyNeedsLayer) {
        drawIntoCanvas { canvas ->
            canvas.saveLayer(Rect(-20f, -20f, 300f, 180f), Paint().apply { alpha = bodyAlpha })
        }
    }

    // --- body: fills first, then the outlines in Ink ---
    Art.bodyFills.forEach { (fill, path) -> drawPath(path, fill) }
    // Outlines come after all fills, so Ink strokes are never covered by a neighbouring fill.
    Art.bodyLines.forEach { (width, path) ->
        drawPath(path, Ink, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // the paper, clipped to the printer's openings
    drawPaper(paper)

    // cover washes: translucent tint, then the cover outlines
    Art.coverFills.forEach { (fill, path) ->
        drawPath(path, fill, alpha = 0.42f)
    }
    // The cover washes and their outlines are painted after drawPaper, so they tint and edge any
    // paper lying beneath them.
    Art.coverLines.forEach { (width, path) ->
        drawPath(path, Ink, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // --- top LEDs ----------------------------------------------------------
    // the transmitter: a soft glow plus the core dot
    val gridCenter = Offset(202.27f, 57.25f)
    // gridAlpha scales the glow; it is 0 when offline and blinks on Attention and Error.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(ledColor.copy(alpha = 0.6f), ledColor.copy(alpha = 0f)),
            center = gridCenter, radius = 6.5f,
        ),
        center = gridCenter, radius = 6.5f, alpha = gridAlpha,
    )
    // The core dot's alpha comes from the mode table above, so it blinks or breathes independently
    // of the glow.
    drawCircle(ledColor, 2.1f, gridCenter, alpha = core)

    // Closes the dimming layer; the connectivity icons and badge below keep full strength even
    // when offline.
    if (bodyNeedsLayer) drawIntoCanvas { it.restore() }

    // --- the active connectivity: the cloud, the Wi-Fi waves, and the USB adapter
    if (cloud) {
        // Without Wi-Fi the cloud is grey and drawn at 0.4 alpha.
        val ink = if (wifi) Mtc.info else Off
        val inkA = if (wifi) 1f else 0.4f
        // The transforms compose in order, so a local point (x, y) lands at (240 + 1.84·(x − 3.1),
        // 3 + 1.84·(y − 4.9)).
        withTransform({
            translate(240f, 3f)
            scale(1.84f, 1.84f, Offset.Zero)
            translate(-3.1f, -4.9f)
        }) {
            // This local val shadows the cloud parameter inside the block.
            val cloud = cloudPath()
            drawPath(cloud, ink.copy(alpha = 0.08627451f), alpha = inkA)
            // 2.4 px once the 1.84 scale is applied
            drawPath(cloud, ink, alpha = inkA, style = Stroke(1.3043479f, join = StrokeJoin.Round))
        }
        // a sync arrow blinks while data flows — steady the rest of the time
        val arrow = if (wifi && wifiFlow) blink(t, 0.30) else 1f
        // Drawn in plain grid units outside the cloud transform, as two subpaths: the diagonal
        // shaft and the corner head. Its 2.4 stroke matches the cloud outline.
        val a = Path().apply {
            moveTo(249f, 31f); lineTo(242.5f, 37.5f)
            moveTo(242.5f, 32.5f); lineTo(242.5f, 37.5f); lineTo(247.5f, 37.5f)
        }
        drawPath(a, ink, alpha = inkA * arrow, style = Stroke(2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    } else {
        val flowing = wifi && wifiFlow
        val waveC = if (wifi) Mtc.info else Off
        val waveA = if (wifi) 1f else 0.35f
        // one pale pulse per period, staggered from the dot outward across the arcs
        val pulse = if (flowing) floatArrayOf(wavePulse(t, 0.0), wavePulse(t, 0.18), wavePulse(t, 0.36), wavePulse(t, 0.54))
                    else floatArrayOf(1f, 1f, 1f, 1f)
        // pulse[0] drives the dot and pulse[1..3] the arcs, each 0.18 s later, so the brightening
        // travels outward. With no flow all four stay at 1.
        withTransform({
            translate(73f, -1f)
            // The rotation is applied after the translate, so the dot at (196, 12) ends up at
            // (269, 11). Compose measures arc angles clockwise from the +x axis. The 45°–135°
            // sweep therefore starts below the dot and turns to 90°–180°, below and to the left of
            // it.
            rotate(45f, Offset(196f, 12f))
        }) {
            drawCircle(waveC, 2.5f, Offset(196f, 12f), alpha = pulse[0] * waveA)
            // Three arcs share the dot's centre with radii 8, 15 and 22; index i + 1 skips the
            // dot's pulse slot.
            for ((i, r) in listOf(8f, 15f, 22f).withIndex()) {
                drawArc(
                    waveC, 45f, 90f, false,
                    topLeft = Offset(196f - r, 12f - r), size = Size(r * 2f, r * 2f),
                    alpha = waveA * pulse[i + 1],
                    style = Stroke(3f, cap = StrokeCap.Round),
                )
            }
        }
    }

    // the USB adapter at the rear-left corner, rotated by -45 deg
    if (usb) {
        // The USB icon blinks on a fixed 0.5 s half period whenever usb is set, independent of
        // mode.
        val blinkA = blink(t, 0.5)
        withTransform({
            translate(-6f, -7f)
            rotate(-45f, Offset(26f, 27f))
        }) {
        val usbInk = Mtc.deep
        // Three subpaths: the vertical stem, then a left and a right branch, each leaving the stem
        // at a different height.
        val stem = Path().apply {
            moveTo(26f, 40f); lineTo(26f, 13f)
            moveTo(26f, 31f); lineTo(18f, 25f); lineTo(18f, 21f)
            moveTo(26f, 27f); lineTo(34f, 21f); lineTo(34f, 18f)
        }
        drawPath(stem, usbInk, alpha = blinkA, style = Stroke(2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // arrow head on top, round and square pin ends on the branches
        val tri = Path().apply { moveTo(21.5f, 15f); lineTo(26f, 8f); lineTo(30.5f, 15f); close() }
        drawPath(tri, usbInk, alpha = blinkA)
        // The round pin sits just above the left branch end at (18, 21). The 5×5 square is centred
        // at (34, 15.5), on top of the right branch end at (34, 18).
        drawCircle(usbInk, 3f, Offset(18f, 19f), blinkA)
        drawRect(usbInk, Offset(31.5f, 13f), Size(5f, 5f), blinkA)
        // round foot of the stem
        drawCircle(usbInk, 4f, Offset(26f, 42f), blinkA)
        }
    }

    // status badge at the bottom right: white rim, coloured disc + white glyph
    val statusBadge = if (offline) Mtc.gray else accent
    // The 19-radius white disc under the 16-radius coloured one leaves a 3-unit rim. Both share
    // the status alpha, so they pulse together.
    drawCircle(Color.White, radius = 19f, center = Offset(241f, 131f), alpha = status)
    drawCircle(statusBadge, radius = 16f, center = Offset(241f, 131f), alpha = status)
    // glyph in 16x16 asset
    withTransform({ translate(233f, 123f) }) {
        // (233, 123) is the badge centre (241, 131) minus 8, which centres the 16×16 glyph box on
        // the badge.
        drawGlyph(mode, status)
    }
}

// ---------------------------------------------------------------------------
// Paper: the sheet in the tray, a stuck sheet, a sheet being fed, and the
// printed page coming out on top.
// ---------------------------------------------------------------------------

private fun smooth(s: Double): Double {
    // Smoothstep, with input clamped to 0..1. For example, 0.25 → 0.0625·2.5 = 0.15625, and 0.5 →
    // 0.5.
    val c = s.coerceIn(0.0, 1.0)
    return c * c * (3.0 - 2.0 * c)
}

/**
 * Cubic ease-out, with input clamped to 0..1: fast at first, then settling. For example, 0.5 → 1 −
 * 0.125 = 0.875.
 */
private fun out3(s: Double): Double {
    val c = s.coerceIn(0.0, 1.0)
    return 1.0 - (1.0 - c).pow(3.0)
}

/**
 * The tray, stuck and fed sheets share the tray clip. The printed page uses the cover clip instead
 * and is drawn outside the tray clip, so it is never limited by the tray opening.
 */
private fun DrawScope.drawPaper(s: PaperScene) {
    // tray, stuck and fed sheets stay inside the tray opening
    clipPath(Art.trayClip, ClipOp.Intersect) {
        // the sheet resting in the tray, unless the tray is empty
        if (!s.trayEmpty) {
            // Fill, then outline, then the band, so the band sits over the outline.
            drawPath(Art.traySheet, SheetFill)
            drawPath(Art.traySheet, SheetLine,
                style = Stroke(0.6f, join = StrokeJoin.Round))
            drawPath(Art.trayBand, BandFill)
        }
        // a stuck sheet, outlined in amber
        if (s.stuck) {
            // Drawn after the tray sheet, so a stuck sheet overlaps the resting one.
            drawPath(Art.stuckSheet, MovingFill)
            drawPath(Art.stuckSheet, Amber, style = Stroke(1.1f, join = StrokeJoin.Round))
            drawPath(Art.stuckBand, BandFill)
        }
        // a sheet being fed, eased along the tray
        s.feed?.let { feed ->
            val spread = 170.0 * smooth(feed)
            // The eased distance, for example feed 0.5 → 170·0.5 = 85, goes to Art.inTray, whose
            // result is the origin for the rectangles below.
            val (sx, sy) = Art.inTray(1, spread)
            // The same 210×154 extent as the printed page; the band below covers rows 0..Art.BAND (14) of it.
            drawPath(Art.rect(sx, sy, 0.0, 210.0, 0.0, 154.0), MovingFill)
            drawPath(Art.rect(sx, sy, 0.0, 210.0, 0.0, 154.0), MovingLine,
                style = Stroke(0.7f, join = StrokeJoin.Round))
            // the band across the sheet's first Art.BAND (14) rows
            drawPath(Art.rect(sx, sy, 0.0, 210.0, 0.0, Art.BAND), BandFill)
        }
    }
    // Out: the printed page slides out on top, then fades away
    s.out?.let { tt ->
        // slides in during the first 1.2 s, then rests
        val shift = if (tt < 1.2) -166.0 * (1.0 - out3(tt / 1.2)) else 0.0
        // At tt = 0 the shift is −166. At tt = 0.6 it is −166·(1 − out3(0.5)) = −20.75. From 1.2 s
        // on it is 0.
        val (sx, sy) = Art.onTop(shift)
        // fully visible until 2.1 s, then fades out over 0.5 s
        val lit = if (tt < 2.1) 1f else (1.0 - smooth((tt - 2.1) / 0.50)).toFloat()
        // Before the clip, lit was computed: at tt = 2.35 it is 1 − smooth(0.5) = 0.5, and from
        // 2.6 s on it is 0, so the page is drawn fully transparent.
        clipPath(Art.coverClip, ClipOp.Intersect) {
            // The sheet path is built once and reused for fill and outline. The text rows start at
            // x = 24 with differing right ends, each 5 units tall.
            val sheet = Art.rect(sx, sy, 0.0, 210.0, 0.0, 154.0)
            drawPath(sheet, SheetFill, alpha = lit)
            drawPath(sheet, SheetLine, alpha = lit, style = Stroke(0.6f, join = StrokeJoin.Round))
            // printed text lines on the page
            listOf(30.0 to 150.0, 42.0 to 175.0, 54.0 to 120.0, 72.0 to 165.0, 84.0 to 140.0).forEach { (y0, y1) ->
                drawPath(Art.rect(sx, sy, 24.0, y1, y0, y0 + 5.0), PrintFill, alpha = lit)
            }
            // Painted last, so the band covers the top of the page above the text rows.
            drawPath(Art.rect(sx, sy, 0.0, 210.0, 0.0, Art.BAND), BandFill, alpha = lit)
        }
    }
}

// ---------------------------------------------------------------------------
// State glyphs, drawn white on the status badge
// ---------------------------------------------------------------------------

private fun DrawScope.drawGlyph(mode: HeroMode, alpha: Float) {
    // All strokes of a glyph go into one path via moveTo, so the glyph is stroked in a single draw
    // at the badge's alpha.
    val p = Path()
    val s = Stroke(2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (mode) {
        HeroMode.Ready -> { p.moveTo(3f, 8.5f); p.lineTo(6.5f, 12f); p.lineTo(13f, 4.5f) }
        HeroMode.Receiving -> { p.moveTo(8f, 2.5f); p.lineTo(8f, 12.5f); p.moveTo(3.8f, 8.4f); p.lineTo(8f, 12.6f); p.lineTo(12.2f, 8.4f) }
        HeroMode.Printing -> { p.moveTo(3f, 4.5f); p.lineTo(13f, 4.5f); p.moveTo(3f, 8f); p.lineTo(13f, 8f); p.moveTo(3f, 11.5f); p.lineTo(9.5f, 11.5f) }
        // A 5.6-radius ring centred in the 16×16 box, with two hands drawn from near its centre.
        HeroMode.Waiting -> { p.addOval(Rect(Offset(8f, 8f), 5.6f)); p.moveTo(8f, 5f); p.lineTo(8f, 8.3f); p.lineTo(10.4f, 9.7f) }
        // The second subpath is only 0.1 long; the round cap turns it into the dot under the bar.
        HeroMode.Attention, HeroMode.Error -> { p.moveTo(8f, 3f); p.lineTo(8f, 9.4f); p.moveTo(8f, 12.8f); p.lineTo(8f, 12.9f) }
        HeroMode.Offline -> { p.moveTo(4.6f, 4.6f); p.lineTo(11.4f, 11.4f); p.moveTo(11.4f, 4.6f); p.lineTo(4.6f, 11.4f) }
    }
    drawPath(p, Color.White, alpha = alpha, style = s)
}

// pale-pulse driver for the Wi-Fi waves
private fun wavePulse(t: Double, offset: Double): Float {
    // On each 1.2 s cycle the pulse rises from 0.2 to 1.0 over 0.25 s after offset, then falls
    // back to 0.2 at offset + 0.6. Example: offset 0.18 at phase 0.3 gives 0.2 + 0.12·0.8/0.25 =
    // 0.584. The largest offset used, 0.54, ends at 1.14, inside the cycle.
    val cycle = 1.2
    val phase = t % cycle
    return when {
        phase < offset -> 0.2f
        phase < offset + 0.25 -> (0.2 + (phase - offset) * 0.80 / 0.25).toFloat()
        phase < offset + cycle / 2 -> (1.0 - (phase - offset - 0.25) * 0.80 / (cycle / 2 - 0.25)).toFloat()
        else -> 0.2f
    }
}
