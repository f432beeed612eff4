/*
 * Defines fixed ARGB colors for the Compose UI, picks a title color for each HeroMode, and
 * lightens a color by moving each RGB channel linearly toward 1 by a factor k, keeping alpha. A k
 * of 0 keeps the color, 1 gives white, and 0.5 turns a red channel of 0.2 into 0.6.
 */
package com.calvetor.np2900w.ui

import androidx.compose.ui.graphics.Color

/** MTC brand palette. */
object Mtc {
    val purple = Color(0xFF93278F)
    val deep = Color(0xFF5E185B)
    val light = Color(0xFFB44EB0)
    val wash = Color(0xFFF5EAF5)
    val tint = Color(0xFFF7F2F7)
    val hover = Color(0xFFF3E6F3)
    val ink = Color(0xFF1A1A1A)
    val ink2 = Color(0xFF1F1F1F)
    val muted = Color(0xFF6B6B6B)
    val mutedRow = Color(0xFF777777)
    val line = Color(0xFFE6E0E8)
    val tab = Color(0xFFF0F0F0)
    val tabText = Color(0xFF3A3A3A)
    val good = Color(0xFF2E9E44)
    val info = Color(0xFF2B6CB0)
    val busy = Color(0xFFE88A1A)
    val bad = Color(0xFFC0392B)
    val gray = Color(0xFF8E8E93)
    val amberText = Color(0xFF9A5B06)

    /** Translucent purple. */
    val cardLine = Color(0x4893278F)

    val factLabel = Color(0xFF8A808C)
    val factValue = Color(0xFF2A2A2A)

    /**
     * The when has no else branch, so adding a HeroMode value requires a new case here; Receiving
     * and Waiting share one blue.
     */
    fun titleOf(m: HeroMode): Color = when (m) {
        HeroMode.Printing -> deep
        HeroMode.Offline -> Color(0xFF555555)
        HeroMode.Error -> bad
        HeroMode.Attention -> amberText
        HeroMode.Receiving, HeroMode.Waiting -> Color(0xFF1F558E)
        HeroMode.Ready -> Color(0xFF1F7A34)
    }

    /** Blend toward white by [k]. */
    fun lighten(c: Color, k: Float): Color = Color(
        red = c.red + (1f - c.red) * k,
        green = c.green + (1f - c.green) * k,
        blue = c.blue + (1f - c.blue) * k,
        alpha = c.alpha,
    )
}
