/*
 * Provides small styled controls and a live print-preview overlay, each a stateless composable
 * that draws from the Mtc palette and reports clicks through callbacks. The buttons and rows keep
 * no state of their own, so the caller holds the value and passes it back on recomposition. The
 * preview overlay reads printed rows from Printer.tap once when it first composes. It then follows
 * changes to Printer.store.snap.tap to keep the last row scrolled into view, and renders each row
 * as monospace glyphs from Np2900w.glyph.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.input.pointer.pointerInput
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
    // When disabled, the background drops to Mtc.bg and the text to Mtc.subtle, so the color
    // argument only shows while enabled; clickable(enabled = false) also ignores taps rather than
    // removing the click target.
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
    // The row reports the flipped value but never stores it, so the pill only changes once the
    // caller updates its state and recomposes with the new value.
    Row(Modifier.clickable { onToggle(!value) },
        verticalAlignment = Alignment.CenterVertically) {
        // The fixed 200dp label width matches SegRow, so toggles and stepper rows stacked in one
        // column line up their controls.
        Text(label, Modifier.width(200.dp), color = Mtc.muted, fontSize = 13.sp)
        // RoundedCornerShape(50) is a percentage, so the corners take half the height and the ends
        // come out fully round.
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
    // An active button gets a cyan border and text on Mtc.tint; an inactive one uses the plain
    // border and muted text.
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
        // The step buttons are never drawn active, and each press sends only -1 or +1; the row
        // does not bound the value, so any range or wrap-around is up to onBump.
        SegButton("−", false) { onBump(-1) }; Spacer(Modifier.width(6.dp))
        // The fixed 150dp box, with maxLines = 1, keeps the "+" button in place as the value text
        // changes length.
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
    // remember has no key, so liveCopy runs only once, when the overlay enters composition.
    val lines = remember { Printer.tap.liveCopy() }
    val scroll = rememberScrollState()
    // The effect restarts each time Printer.store.snap.tap changes and scrolls to the maxValue
    // read at that moment, bringing the newest row into view.
    LaunchedEffect(Printer.store.snap.tap) {
        scroll.animateScrollTo(scroll.maxValue) // keep the newest row in view
    }
    // The dimmed full-screen scrim closes the overlay on any tap outside the panel.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f))
        .clickable(onClick = onClose)) {
        // The empty detectTapGestures handler takes taps landing on the panel, so they do not fall
        // through to the scrim's clickable and close the overlay.
        Column(Modifier.align(Alignment.Center).widthIn(max = 820.dp)
            .fillMaxWidth(0.92f).fillMaxHeight(0.82f)
            .background(Mtc.bg, RoundedCornerShape(14.dp))
            .border(1.dp, Mtc.purple, RoundedCornerShape(14.dp))
            .shadow(24.dp, RoundedCornerShape(14.dp))
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(22.dp)) {
            Text(L10n.t("preview.title"), color = Mtc.purple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(L10n.t("preview.hint"), color = Mtc.muted, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))
            // weight(1f) gives the scrolling area all the height left between the header and the
            // button row.
            Column(Modifier.weight(1f).fillMaxWidth()
                .border(1.dp, Color.Black, RoundedCornerShape(8.dp))
                .verticalScroll(scroll).padding(18.dp)) {
                // With no rows captured, a localized placeholder appears instead of the glyph
                // grid.
                if (lines.isEmpty()) {
                    BasicText(L10n.t("preview.empty"), style = TextStyle(color = Mtc.ink, fontSize = 12.sp, lineHeight = 16.sp))
                } else {
                    // Monospace so the glyph columns line up.
                    val mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                        lineHeight = 14.sp, color = Mtc.ink)
                    // Each IntArray is one printed line; every code in it passes through
                    // Np2900w.glyph and is appended in order, so a 3-code array becomes one line
                    // built from 3 glyphs.
                    lines.forEach { cols: IntArray ->
                        BasicText(
                            buildAnnotatedString { for (g in cols) append(Np2900w.glyph(g)) },
                            style = mono)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Aligning the row to End puts the close button at the panel's right edge.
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
    // The background uses the label's own color at 13% alpha, so each chip is a pale version of
    // its text color.
    Box(
        modifier = Modifier
            .border(1.dp, Mtc.border, RoundedCornerShape(5.dp))
            .background(color.copy(alpha = 0.13f), RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Text(s, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}
