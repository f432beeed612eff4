package com.calvetor.np2900w.core

import kotlin.math.abs

/**
 * Pure paper/page-fit geometry: given a source size and a paper size in
 * device dots, compute where the content lands on the paper.
 *
 * In [PageTurn.Auto], content whose orientation differs from the box is
 * rotated to match it instead of being scaled down into the mismatched box.
 */
object PaperFit {
    /** Best-fit content into a drawable box, optionally rotating it.
     *  [maxScale] caps the upscale — pass 1.0 to never blow a low-res image up
     *  to fill the page. */
    fun fit(
        srcW: Int, srcH: Int, boxW: Int, boxH: Int,
        allowRotate: Boolean = true,
        maxScale: Double = Double.MAX_VALUE,
        turn: PageTurn = PageTurn.Auto,
    ): Fit {
        require(srcW > 0 && srcH > 0 && boxW > 0 && boxH > 0)
        val rotate = when (turn) {
            // User-forced orientation: turn the source 90° (or force upright)
            // before the normal centred fit.
            PageTurn.Landscape -> true
            PageTurn.Portrait -> false
            // Only a landscape/portrait mismatch rotates, and a square source never does. A square
            // box counts as portrait, since boxW > boxH is false.
            PageTurn.Auto -> (allowRotate && (srcW > srcH) != (boxW > boxH) && srcW != srcH)
        }
        val dw = if (rotate) srcH.toDouble() else srcW.toDouble()
        val dh = if (rotate) srcW.toDouble() else srcH.toDouble()
        // The smaller ratio keeps both sides inside the box. Example: a 1000x500 source in an
        // 800x1200 box is rotated to 500x1000, so s = min(1.6, 1.2) = 1.2, giving 600x1200 at
        // x=100, y=0.
        val s = minOf(maxScale, minOf(boxW / dw, boxH / dh))
        // Rounding can overshoot the box by one dot, so the size is clamped to the box and kept at
        // least 1 dot.
        val fw = maxOf(1, minOf(boxW, Math.rint(dw * s).toInt()))
        val fh = maxOf(1, minOf(boxH, Math.rint(dh * s).toInt()))
        // Integer division puts an odd leftover dot on the right or bottom.
        return Fit(rotate, s, (boxW - fw) / 2, (boxH - fh) / 2, fw, fh)
    }

    /** White margin kept on every side of a photo, in mm. */
    const val PHOTO_MARGIN_MM = 5.0

    /**
     * Best-fit PHOTO placement: content fit inside [paper] at [dpi] less a
     * white [PHOTO_MARGIN_MM] margin on every side, centred, and rotated as
     * [turn] asks.
     */
    fun photo(srcW: Int, srcH: Int, paper: Paper, dpi: Int,
              turn: PageTurn = PageTurn.Auto): Fit {
        // At 300 dpi, 5 mm is 59.06, which rounds to 59 dots.
        val mPx = Math.rint(dpi * (PHOTO_MARGIN_MM / 25.4)).toInt()
        val pw = paper.widthPx(dpi)
        val ph = paper.heightPx(dpi)
        // A paper no larger than twice the margin leaves a zero or negative box, which fails the
        // require in fit.
        val f = fit(srcW, srcH, pw - 2 * mPx, ph - 2 * mPx, turn = turn)
        // The fit offsets are relative to the inner box, so adding the margin gives paper
        // coordinates.
        return f.copy(x = f.x + mPx, y = f.y + mPx)
    }

    /** Whether a PDF page's own size already (approx.) IS the given paper
     *  size, in either orientation. */
    fun sameSheet(wPt: Double, hPt: Double, paper: Paper): Boolean {
        // The limit is strict and in points, and both orientations are tried.
        val tol = 1.5
        return (abs(wPt - paper.wPt) < tol && abs(hPt - paper.hPt) < tol) ||
            (abs(wPt - paper.hPt) < tol && abs(hPt - paper.wPt) < tol)
    }

    /** What a chosen set of files can print, by MIME type. */
    enum class Kind { Pdf, Images, Mixed, Unsupported }

    fun kindOf(mimes: List<String>): Kind {
        if (mimes.isEmpty()) return Kind.Unsupported
        val pdfs = mimes.count { it == "application/pdf" }
        val images = mimes.count { it.startsWith("image/") }
        // A single file of another type makes the whole selection unsupported.
        if (pdfs + images < mimes.size) return Kind.Unsupported // docs/videos/…
        return when {
            // Only exactly one PDF on its own is Pdf. Several PDFs, or PDFs with images, are
            // Mixed.
            pdfs == 1 && images == 0 -> Kind.Pdf
            pdfs == 0 && images > 0 -> Kind.Images
            else -> Kind.Mixed
        }
    }
}
