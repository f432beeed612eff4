package com.calvetor.np2900w.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import kotlin.math.cos
import kotlin.math.sin

/**
 * Paths for the scene built from [HeroArt]: the body and cover fills and lines, their clip polygons, and the
 * sheet and tray-band strips projected from 3-d tray geometry.
 */
object Art {

    /** Depth of the tray band strip. */
    const val BAND = 14.0

    /** Skew angle (radians) of the jammed sheet. */
    private const val STUCK_SKEW = 0.15707963267948966

    /** Parses one polygon's "x,y" points. */
    private fun parsePoly(pathData: String): List<Offset> =
        pathData.trim().split(' ').map {
            val (x, y) = it.split(',')
            Offset(x.toFloat(), y.toFloat())
        }

    private fun polys(pathData: String, closed: Boolean, evenOdd: Boolean = false): Path = Path().apply {
        if (evenOdd) fillType = PathFillType.EvenOdd
        for (poly in pathData.split(';')) {
            val pts = parsePoly(poly)
            if (pts.isEmpty()) continue
            moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
            if (closed) close()
        }
    }

    private fun color(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

    /** The closed body fills, each with its color. */
    val bodyFills: List<Pair<Color, Path>> by lazy {
        HeroArt.BODY_FILLS.map { (c, d) -> color(c) to polys(d, closed = true, evenOdd = true) }
    }

    /** The closed cover fills, each with its color. */
    val coverFills: List<Pair<Color, Path>> by lazy {
        HeroArt.COVER_FILLS.map { (c, d) -> color(c) to polys(d, closed = true, evenOdd = true) }
    }

    val bodyLines: List<Pair<Float, Path>> by lazy {
        HeroArt.BODY_LINES.map { (w, d) -> w to polys(d, closed = false) }
    }
    val coverLines: List<Pair<Float, Path>> by lazy {
        HeroArt.COVER_LINES.map { (w, d) -> w to polys(d, closed = false) }
    }

    /** The closed clip polygon of the loading tray. */
    val trayClip: Path by lazy {
        polys(HeroArt.TRAY_CLIP, closed = true)
    }

    /** The closed clip polygon of the cover. */
    val coverClip: Path by lazy {
        polys(HeroArt.COVER_CLIP, closed = true)
    }

    // ── the loading tray, in 3-d: points are projected onto the art through the [HeroArt] camera ──

    private fun dot(a: DoubleArray, x: Double, y: Double, z: Double): Double =
        a[0] * x + a[1] * y + a[2] * z

    private fun project(p: DoubleArray): Offset {
        val vx = p[0] - HeroArt.EYE[0]; val vy = p[1] - HeroArt.EYE[1]; val vz = p[2] - HeroArt.EYE[2]
        val d = dot(HeroArt.FORWARD, vx, vy, vz)
        return Offset(
            (dot(HeroArt.RIGHT, vx, vy, vz) / d * 578.434865 + 130.162802).toFloat(),
            (-dot(HeroArt.UP, vx, vy, vz) / d * 578.434865 + 60.518081).toFloat(),
        )
    }

    private fun displace(o: DoubleArray, vararg steps: Pair<DoubleArray, Double>): DoubleArray {
        var x = o[0]; var y = o[1]; var z = o[2]
        for ((dir, n) in steps) { x += dir[0] * n; y += dir[1] * n; z += dir[2] * n }
        return doubleArrayOf(x, y, z)
    }

    /** Unit direction across the sheet width. */
    private val ACROSS = doubleArrayOf(1.0, 0.0, 0.0)

    /**
     * A sheet lying [layer] deep in the tray, pushed [slide] along the tray. Returns its start corner and the
     * direction the sheet runs along.
     */
    fun inTray(layer: Int, slide: Double): Pair<DoubleArray, DoubleArray> {
        val start = displace(HeroArt.TRAY_START,
            HeroArt.TRAY_OUT to -slide,
            HeroArt.TRAY_UP to (0.6 + 1.4 * layer),      // 0.6 base lift + 1.4 per buried layer
        )
        return start to HeroArt.TRAY_OUT
    }

    /**
     * A sheet lying on top of the cover, raised by [rise]. Returns its start corner and the direction the sheet
     * runs along (the cover's up direction, negated).
     */
    fun onTop(rise: Double): Pair<DoubleArray, DoubleArray> {
        val start = displace(HeroArt.COVER_START,
            HeroArt.COVER_UP to (rise + 154.0),
            HeroArt.COVER_AWAY to 0.6,
        )
        val t = HeroArt.COVER_UP
        return start to doubleArrayOf(-t[0], -t[1], -t[2])
    }

    /** Offset subtracted from u before stepping along the across direction. */
    private const val ACROSS_OFFSET = 105.0

    private fun corner(base: DoubleArray, across: DoubleArray, offset: Double, along: DoubleArray, u: Double, v: Double): Offset =
        project(displace(base, across to (u - offset), along to v))

    /** A projected 3-d quad from [head] with corners (u0,v0),(u1,v0),(u1,v1),(u0,v1): u runs along [across], v
     * along [along]. */
    fun rect(
        head: DoubleArray, along: DoubleArray,
        u0: Double, u1: Double, v0: Double, v1: Double,
        across: DoubleArray = ACROSS,
    ): Path = Path().apply {
        moveTo(corner(head, across, ACROSS_OFFSET, along, u0, v0).x, corner(head, across, ACROSS_OFFSET, along, u0, v0).y)
        for ((u, v) in listOf(u1 to v0, u1 to v1, u0 to v1)) {
            val c = corner(head, across, ACROSS_OFFSET, along, u, v)
            lineTo(c.x, c.y)
        }
        close()
    }

    /** The top sheet in the tray. */
    val traySheet: Path by lazy {
        val (s, tilt) = inTray(layer = 0, slide = 0.0)
        rect(s, tilt, 0.0, 210.0, 0.0, 154.0)
    }

    /** The band strip of the top sheet in the tray. */
    val trayBand: Path by lazy {
        val (s, tilt) = inTray(layer = 0, slide = 0.0)
        rect(s, tilt, 0.0, 210.0, 0.0, BAND)
    }

    /** The jammed sheet and its band: the second layer pushed in, skewed by [STUCK_SKEW]. */
    private val stuck: Pair<Path, Path> by lazy {
        val (s2, t2) = inTray(layer = 1, slide = 77.0)
        val c = cos(STUCK_SKEW)
        val sn = sin(STUCK_SKEW)
        val ad = ACROSS
        val across = doubleArrayOf(ad[0] * c - t2[0] * sn, ad[1] * c - t2[1] * sn, ad[2] * c - t2[2] * sn)
        val along = doubleArrayOf(t2[0] * c + ad[0] * sn, t2[1] * c + ad[1] * sn, t2[2] * c + ad[2] * sn)
        rect(s2, along, 0.0, 210.0, 0.0, 154.0, across = across) to
            rect(s2, along, 0.0, 210.0, 0.0, BAND, across = across)
    }

    val stuckSheet: Path get() = stuck.first
    val stuckBand: Path get() = stuck.second
}
