package com.calvetor.np2900w.core

import kotlin.math.abs

/**
 * How a page is printed under a chosen [PageTurn]: whether it is turned a quarter, the turned
 * content's size in points, the sheet it goes on, and the scale that fits it there.
 *
 * [actual] means the page prints at its own size (scale 1): there is no paper to fit, or the
 * turned page already is the sheet; then the content size is the output size, else the sheet's.
 */
data class TurnPlan(
    val rotate: Boolean,
    val scale: Double,
    val contentWPt: Double,
    val contentHPt: Double,
    val sheetWPt: Double,
    val sheetHPt: Double,
    val actual: Boolean,
) {
    companion object {
        /**
         * The plan for a [w] x [h] pt page on [paper] (null: none chosen). As in [PaperFit.fit],
         * Landscape turns the page and Portrait keeps it upright; Auto keeps it too.
         */
        fun plan(w: Int, h: Int, paper: Paper?, turn: PageTurn): TurnPlan {
            val rotate = turn == PageTurn.Landscape
            val cw = (if (rotate) h else w).toDouble()
            val ch = (if (rotate) w else h).toDouble()
            if (paper == null) return TurnPlan(rotate, 1.0, cw, ch, cw, ch, true)
            // The turned page is this very sheet, within 1.5 pt as in PaperFit.sameSheet, but
            // upright only.
            if (abs(cw - paper.wPt) < 1.5 && abs(ch - paper.hPt) < 1.5)
                return TurnPlan(rotate, 1.0, cw, ch, paper.wPt, paper.hPt, true)
            // The smaller ratio keeps both sides on the sheet.
            val s = minOf(paper.wPt / cw, paper.hPt / ch)
            return TurnPlan(rotate, s, cw, ch, paper.wPt, paper.hPt, false)
        }
    }
}
