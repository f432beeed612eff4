package com.calvetor.np2900w.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * Sheet mechanics scene: a stack of sheets is lifted off the cover, carried over to the tray and
 * pushed in, with a hand carrying the sheets and a pointer pressing the ring button.
 */
internal object Stage {

    // Sheet dims, mm.
    private val L = 154.0
    private val W = 210.0
    private const val GAP = 1.3      // mm per sheet of separation

    /** Unit vector across the sheet width. */
    private val X = doubleArrayOf(1.0, 0.0, 0.0)

    // Printed bars on a sheet: (offset along the sheet, end across the sheet).
    private val BARS = arrayOf(26.0 to 150.0, 36.0 to 172.0, 46.0 to 120.0, 62.0 to 165.0, 72.0 to 140.0, 82.0 to 96.0)

    /** A sheet's (head, edge) at sim time t. head = middle of the head edge; edge = unit down the sheet. */
    private class Pose(val head: DoubleArray, val edge: DoubleArray, val where: Where)
    private enum class Where { Cover, Free, Tray }

    // Feed clock (sim s).
    private const val LIFT0 = 1.8
    private const val LIFT1 = 2.6
    private const val SW1 = 4.5
    private const val OUT1 = 6.0
    private const val PUSH1 = 5.3
    private const val RISE = 104.0
    private const val FROM = -64.0

    // Hand entry window (sim s); IN0 is also the base spacing of the stack.
    private const val IN0 = 0.6
    private const val IN1 = 1.5

    /** Orientation sign of a sheet's printed side, so the print is only drawn on that side. */
    private val printedSign = onCover(0, 0.0).let { sign(area(quad(it.head, it.edge, 0.0, W, 0.0, L))) }

    /** Angle of the hand, taken from the top sheet of the stack. */
    private val holdAng = grip(onCover(4, 0.0)).angle

    private fun add(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] + b[0], a[1] + b[1], a[2] + b[2])
    private fun sub(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])
    private fun scl(a: DoubleArray, s: Double) = doubleArrayOf(a[0] * s, a[1] * s, a[2] * s)
    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    private fun neg(a: DoubleArray) = doubleArrayOf(-a[0], -a[1], -a[2])

    /** Perspective projection of a model point to screen pixels. */
    private fun projectToScreen(q: DoubleArray): Offset {
        val d = sub(q, DuplexArt.EYE)
        val z = dot(d, DuplexArt.FORWARD)
        val x = (dot(d, DuplexArt.RIGHT) / z * 816.147823 + 200.120118).toFloat()
        val y = (-dot(d, DuplexArt.UP) / z * 816.147823 + 152.100854).toFloat()
        return Offset(x, y)
    }

    private fun depth(q: DoubleArray): Double = dot(sub(q, DuplexArt.EYE), DuplexArt.FORWARD)

    private fun poseAt(k: Int, t: Double): Pose = when {
        // The sheet stays on the cover until the lift.
        t < LIFT0 -> onCover(k, 0.0)
        // Lift off the cover.
        t < LIFT1 -> onCover(k, ease((t - LIFT0) / (LIFT1 - LIFT0)) * RISE)
        // Handoff: the sheet centre follows a quadratic curve from the cover to the tray while the
        // sheet direction turns along the shorter way.
        t < SW1 -> {
            val u = (t - LIFT1) / (SW1 - LIFT1)
            val s = ease(u)
            val cover = onCover(k, RISE)
            val tray = onTray(k, FROM)
            val coverMid = add(cover.head, scl(cover.edge, L / 2.0))
            val trayMid = add(tray.head, scl(tray.edge, L / 2.0))
            val control = add(scl(add(coverMid, trayMid), 0.5), doubleArrayOf(0.0, -120.0, 70.0))
            val invS = 1.0 - s
            val center = add(
                add(scl(coverMid, invS * invS), scl(control, 2.0 * s * invS)),
                scl(trayMid, s * s),
            )
            val angle = angleOf(cover.edge) +
                wrapPi(angleOf(tray.edge) - angleOf(cover.edge)) * ease((u - 0.08) / 0.84)
            val edge = fromAng(angle)
            Pose(sub(center, scl(edge, L / 2.0)), edge, Where.Free)
        }
        // Push into the tray.
        t < PUSH1 -> onTray(k, (1.0 - ease((t - SW1) / (PUSH1 - SW1))) * FROM)
        // Parked in the tray.
        else -> onTray(k, 0.0)
    }

    /** k-th sheet standing on the cover, raised by rise. */
    private fun onCover(k: Int, rise: Double): Pose = Pose(
        add(DuplexArt.COVER_START, add(scl(DuplexArt.COVER_UP, rise + L), scl(DuplexArt.COVER_AWAY, k * GAP + IN0))),
        neg(DuplexArt.COVER_UP),
        Where.Cover,
    )

    /** k-th sheet in the tray, slid out by u. */
    private fun onTray(k: Int, u: Double): Pose {
        val head = add(DuplexArt.TRAY_START,
            add(scl(DuplexArt.TRAY_OUT, -u),
                scl(DuplexArt.TRAY_UP, k * GAP + IN0),
            ),
        )
        val edge = neg(DuplexArt.TRAY_OUT)
        return Pose(add(head, scl(DuplexArt.TRAY_OUT, L)), edge, Where.Tray)
    }

    // Ease helpers.
    private fun ease(s: Double): Double {
        val x = s.coerceIn(0.0, 1.0); return x * x * (3 - 2 * x)
    }
    private fun easeOut(s: Double): Double = 1.0 - (1.0 - clamp01(s)).pow(3)
    private fun angleOf(v: DoubleArray) = atan2(v[2], v[1])
    private fun fromAng(a: Double) = doubleArrayOf(0.0, cos(a), sin(a))
    private fun wrapPi(dAngle: Double): Double {
        var a = dAngle
        while (a > PI) a -= 2.0 * PI
        while (a <= -PI) a += 2.0 * PI
        return a
    }
    private fun clamp01(s: Double): Double {
        if (s < 0.0) return 0.0
        if (s > 1.0) return 1.0
        return s
    }

    /** Projected corners of the sheet region [u0, u1] x [w0, w1]. */
    private fun quad(head: DoubleArray, v: DoubleArray, u0: Double, u1: Double, w0: Double, w1: Double): Array<Offset> =
        arrayOf(u0 to w0, u1 to w0, u1 to w1, u0 to w1).map { (u, w) ->
            projectToScreen(add(add(head, scl(X, u - W / 2.0)), scl(v, w)))
        }.toTypedArray()

    /** Twice the signed area of a projected quad. */
    private fun area(q: Array<Offset>): Float {
        var f = 0f
        for (i in 0 until 4) {
            val a = q[i]
            val b = q[(i + 1) % 4]
            f += a.x * b.y - b.x * a.y
        }
        return f
    }

    /** Screen point, scale and angle at which the hand holds a sheet. */
    private class Grip(val center: Offset, val scale: Float, val angle: Float)

    /** Grip at the middle of the sheet's head edge. */
    private fun grip(pose: Pose): Grip {
        val head = pose.head
        val center = projectToScreen(head)
        val edge = projectToScreen(add(head, scl(X, 10.0)))
        return Grip(center,
            (816.147823 / depth(head) / PX_MM).toFloat(),
            Math.toDegrees(Math.atan2((edge.y - center.y).toDouble(), (edge.x - center.x).toDouble())).toFloat())
    }

    private fun pts(s: String): List<Offset> = s.trim().split(' ').map { p ->
        val a = p.split(','); Offset(a[0].toFloat(), a[1].toFloat())
    }

    private fun poly(s: String, close: Boolean, evenOdd: Boolean = false): Path = Path().apply {
        if (evenOdd) fillType = PathFillType.EvenOdd
        for (seg in s.split(';')) {
            val p = pts(seg); if (p.isEmpty()) continue
            moveTo(p[0].x, p[0].y); for (i in 1 until p.size) lineTo(p[i].x, p[i].y); if (close) close()
        }
    }

    private fun Color(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

    private fun DrawScope.lines(items: List<Line>) {
        items.forEach { line ->
            drawPath(line.path, ink, style = Stroke(line.width,
                cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (line.dash) PathEffect.dashPathEffect(floatArrayOf(3f, 2.4f), 0f) else null))
        }
    }

    private fun path(q: Array<Offset>): Path = Path().apply {
        moveTo(q[0].x, q[0].y); for (i in 1 until q.size) lineTo(q[i].x, q[i].y); close()
    }

    private fun DrawScope.sheet(pose: Pose) {
        val offsets = quad(pose.head, pose.edge, 0.0, W, 0.0, L)
        val sheetPath = path(offsets)
        drawPath(sheetPath, sheetFill)
        drawPath(sheetPath, sheetLine, style = Stroke(0.9f, join = StrokeJoin.Round))
        if (sign(area(offsets)) == printedSign) for ((dv, du) in BARS)
            drawPath(path(quad(pose.head, pose.edge, 24.0, du, dv, dv + 4.5)), printFill)
        drawPath(path(quad(pose.head, pose.edge, 0.0, W, 0.0, SK_H)), bandFill)
    }

    fun DrawScope.draw(t: Double, hand: ImageBitmap, point: ImageBitmap) {
        val epoch = 9.25
        val dt = 0.35
        val fadeOut = 1.0 - clamp01((t - epoch) / dt)
        val fadeIn = clamp01(t / 0.25 + if (t < 0.001) 1.0 else 0.0)
        val alpha = (fadeOut * fadeIn).toFloat()

        // The whole scene fades in and out as one layer.
        drawContext.canvas.saveLayer(Rect(Offset.Zero, Size(460f, 330f)), Paint().apply { this.alpha = alpha })

        bodyFills.forEach { (c, p) -> drawPath(p, c) }
        lines(bodyLines)

        val poses = Array(SHEETS) { poseAt(it, t) }
        // Painter's order: tray sheets bottom-up, cover sheets top-down, free sheets far to near.
        val order = (0 until SHEETS).sortedWith(Comparator { a, b ->
            when (poses[a].where) {
                Where.Tray -> a - b
                Where.Cover -> b - a
                Where.Free -> depth(add(poses[b].head, scl(poses[b].edge, L / 2.0)))
                    .compareTo(depth(add(poses[a].head, scl(poses[a].edge, L / 2.0))))
            }
        })

        clipPath(trayClip) {
            order.forEach { k -> if (poses[k].where == Where.Tray) sheet(poses[k]) }
        }
        clipPath(coverClip) {
            order.forEach { k -> if (poses[k].where == Where.Cover) sheet(poses[k]) }
        }
        coverFills.forEach { (c, p) -> drawPath(p, c, alpha = 0.42f) }
        lines(coverLines)

        // The ring blinks until it is pressed.
        val charge = t < PRESS && floor(10.0 * t).toInt() % 2 == 0
        val box = ringBox
        val (x0, x1, y0, y1) = listOf(box[0], box[1], box[2], box[3])
        if (charge) {
            val rx = (x1 - x0) * 1.6f; val ry = (y1 - y0) * 2.2f
            val cx = (x0 + x1) / 2f; val cy = (y0 + y1) / 2f
            withTransform({ scale(1f, ry / rx, pivot = Offset(cx, cy)) }) {
                drawCircle(Brush.radialGradient(
                    0.0f to Color(0xF24FA3FF), 0.55f to Color(0x732B6CB0), 1.0f to Color(0x002B6CB0),
                    center = Offset(cx, cy), radius = rx),
                    rx, Offset(cx, cy))
            }
        }
        drawPath(ring, Color(if (charge) 0xFF2B8CFF else 0xFFC9D7EA),
            style = Stroke(if (charge) 2.8f else 1.2f))
        drawPath(cap, Color(0xFFF2F2F5))
        drawPath(cap, ink, style = Stroke(0.7f))
        drawPath(led, Color(0xFF2B6CB0))

        // Free sheets fly over the cover.
        order.forEach { k -> if (poses[k].where == Where.Free) sheet(poses[k]) }

        // Hand: slides in to the top sheet, rides along with it, then slides out.
        val frm = grip(poses[4])
        val ang = Math.toRadians(holdAng.toDouble())
        val dir = doubleArrayOf(cos(ang), sin(ang), 0.0)
        var hOp = 1.0; var px = frm.center.x.toDouble(); var py = frm.center.y.toDouble()
        if (t < IN1) {
            val u = easeOut((t - 0.6) / 0.9); val k = 1.0 - u
            px += dir[0] * k * 170.0; py += dir[1] * k * 170.0; hOp = clamp01((t - 0.6) / 0.25)
        } else if (t >= PUSH1) {
            val e = ease((t - PUSH1) / (OUT1 - PUSH1))
            px += dir[0] * e * 160.0; py += dir[1] * e * 160.0
            hOp = 1.0 - clamp01((t - OUT1 + 0.25) / 0.25)
        }
        if (t in IN0..OUT1) withTransform({
            translate(px.toFloat(), py.toFloat())
            rotate(holdAng, pivot = Offset.Zero); scale(frm.scale, frm.scale, pivot = Offset.Zero)
            rotate(-8f, pivot = Offset.Zero)
            translate(-SPR_X, -SPR_Y)
        }) { drawImage(hand, dstOffset = IntOffset.Zero, dstSize = IntSize(SPR_W, SPR_H), alpha = hOp.toFloat()) }

        // Pointer: comes in, presses the ring at PRESS, and leaves.
        val pa = Math.toRadians(-32.0)
        if (t >= PT0 && t < PT1) {
            val lt = t - PT0
            val near = (1.0 - easeOut(lt / 0.7)) + ease((t - PRESS - 0.25) / 0.5)
            val lean = if (t >= PRESS - 0.15 && t < PRESS + 0.2) 1.6 else 0.0
            val cx = 307.81f + cos(pa) * near * 150.0 - cos(pa) * lean
            val cy = 138.82f + sin(pa) * near * 150.0 - sin(pa) * lean + lean * 0.6
            val op = clamp01(lt / 0.2) * (1.0 - clamp01((t - PT1 + 0.2) / 0.2))
            val s = ((x1 - x0) / 13.2f / PX_MM).toFloat()
            withTransform({
                translate(cx.toFloat(), cy.toFloat())
                rotate(-32f, pivot = Offset.Zero); scale(s, s, pivot = Offset.Zero)
                translate(-PT_TX, -PT_TY)
            }) { drawImage(point, dstOffset = IntOffset.Zero, dstSize = IntSize(SPR_W, SPR_H), alpha = op.toFloat()) }
        }
        drawContext.canvas.restore()
    }

    private class Line(val width: Float, val dash: Boolean, val path: Path)

    private const val SHEETS = 5
    private const val PT0 = 6.1
    private const val PT1 = 7.9
    const val PRESS = 7.05f
    private const val PX_MM = 1.38
    private const val SPR_W = 400
    private const val SPR_H = 162
    private const val SPR_X = 93f      // hand sprite pivot
    private const val SPR_Y = 78f
    private const val EDGE = 8f
    private const val SK_H = 14.0
    private const val PT_TX = 43f      // pointer tip, sprite px
    private const val PT_TY = 52f

    private val ink = Color(0xFF211A26)
    private val sheetFill = Color(0xFFCFE4FC)
    private val sheetLine = Color(0xFF255A9C)
    private val printFill = Color(0xFF97AECB)
    private val bandFill = Color(0xFF93278F)

    private val bodyFills: List<Pair<Color, Path>> by lazy {
        DuplexArt.BODY_FILLS.map { (c, d) -> Color(c) to poly(d, true, true) }
    }
    private val bodyLines: List<Line> by lazy {
        DuplexArt.BODY_LINES.map { (w, dash, d) -> Line(w, dash, poly(d, false)) }
    }
    private val coverFills: List<Pair<Color, Path>> by lazy {
        DuplexArt.COVER_FILLS.map { (c, d) -> Color(c) to poly(d, true, true) }
    }
    private val coverLines: List<Line> by lazy {
        DuplexArt.COVER_LINES.map { (w, dash, d) -> Line(w, dash, poly(d, false)) }
    }
    private val trayClip: Path by lazy { poly(DuplexArt.TRAY_CLIP, true) }
    private val coverClip: Path by lazy { poly(DuplexArt.COVER_CLIP, true) }
    private val ring: Path by lazy { poly(DuplexArt.RING, true) }
    private val cap: Path by lazy { poly(DuplexArt.CAP, true) }
    private val led: Path by lazy { poly(DuplexArt.LED, true) }

    /** Bounds of the ring outline: min x, max x, min y, max y. */
    private val ringBox: FloatArray by lazy {
        val all = pts(DuplexArt.RING)
        floatArrayOf(all.minOf { it.x }, all.maxOf { it.x }, all.minOf { it.y }, all.maxOf { it.y })
    }
}
