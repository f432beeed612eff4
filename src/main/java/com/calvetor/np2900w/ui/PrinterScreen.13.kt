package com.calvetor.np2900w.ui

import android.app.AlertDialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.FwManager
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.FwManifest
import com.calvetor.np2900w.core.FwOfferKind
import kotlin.math.asin
import kotlin.math.sqrt

/** The button's label/onClick for an offer, or null when no button is shown. */
private fun offerButton(
    ctx: android.content.Context, offer: FwOfferKind,
    board: BoardInfo?, manifest: FwManifest?
): Pair<String, () -> Unit>? {
    // Without a manifest no offer shows a button.
    if (manifest == null) return null
    return when (offer) {
        FwOfferKind.CableOnce, FwOfferKind.CableOnly ->
            L10n.t("fw.how") to { showSteps(ctx, manifest) }
        FwOfferKind.Network -> {
            // A network update needs the board's current firmware for the confirmation, so there
            // is no button without board info.
            if (board == null) return null
            L10n.t("fw.update") to {
                confirmUpdate(ctx, board, manifest)
            }
        }
        else -> null
    }
}

private fun confirmUpdate(ctx: android.content.Context, board: BoardInfo, manifest: FwManifest) {
    var notes = manifest.notesFor(L10n.code).trim()
    // Notes longer than 1500 characters are cut and marked with "…"; empty notes leave out the
    // whole notes section.
    if (notes.length > 1500) notes = notes.take(1500).trimEnd() + "…"
    AlertDialog.Builder(ctx)
        .setTitle(L10n.t("fw.confirm.title"))
        .setMessage(
            L10n.f("fw.confirm", board.firmware, manifest.version)
                + if (notes.isNotEmpty()) "\n\n" + L10n.f("fw.notes", manifest.version) + "\n" + notes else ""
        )
        .setPositiveButton(android.R.string.ok) { _, _ -> FwManager.start(board, manifest) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

private fun showSteps(ctx: android.content.Context, manifest: FwManifest) {
    AlertDialog.Builder(ctx)
        .setTitle(L10n.t("fw.steps.title"))
        .setMessage(L10n.f("fw.steps", manifest.version))
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

@Composable
private fun RefreshButton(enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    val tip = L10n.t("fw.refresh.tip")
    Box(
        modifier = Modifier
            .padding(start = 6.dp)
            .size(width = 26.dp, height = 24.dp)
            .background(if (enabled) Color.White else Color(0xFFEAEAEA), shape)
            .border(
                1.2.dp,
                if (enabled) Mtc.purple else Color(0xFFC0C0C0),
                shape
            )
            .clickable(
                enabled = enabled,
                onClickLabel = tip,
                onClick = onClick,
            )
            .semantics { contentDescription = tip },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            "⟳",
            style = TextStyle(
                color = if (enabled) Mtc.deep else Color(0xFF888888),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

// Printer glyph, drawn on a 24-unit grid scaled to the canvas width.
@Composable
private fun PrinterGlyph(size: Dp, color: Color) {
    Canvas(Modifier.size(size)) {
        // One scale serves both axes, which holds because the canvas is square.
        val s = this.size.width / 24f
        // Printer icon, viewBox 24: paper sheet, body, feed slot, button dot.
        drawRect(color, Offset(6f * s, 3f * s), androidx.compose.ui.geometry.Size(12f * s, 5f * s))
        val body = Path().apply {
            moveTo(4f * s, 9f * s)
            lineTo(20f * s, 9f * s)
            quadraticTo(22f * s, 9f * s, 22f * s, 11f * s)
            lineTo(22f * s, 17f * s)
            lineTo(18f * s, 17f * s)
            lineTo(18f * s, 21f * s)
            lineTo(6f * s, 21f * s)
            lineTo(6f * s, 17f * s)
            lineTo(2f * s, 17f * s)
            lineTo(2f * s, 11f * s)
            quadraticTo(2f * s, 9f * s, 4f * s, 9f * s)
            close()
        }
        drawPath(body, color)
        // When the glyph itself is white, the slot is drawn fully transparent and the dot turns
        // purple so it stays visible.
        drawRect(Color.White.copy(alpha = if (color == Color.White) 0f else 1f),
            Offset(8f * s, 17f * s), androidx.compose.ui.geometry.Size(8f * s, 3f * s))
        drawCircle(if (color == Color.White) Mtc.purple else Color.White,
            1f * s, Offset(18f * s, 13f * s))
    }
}

@Composable
private fun WifiGlyph() {
    Canvas(Modifier.size(width = 16.dp, height = 14.dp)) {
        wifiArcs(this, Mtc.purple, stroke = 2.2f)
    }
}

// Shared Wi-Fi arcs — viewBox 18×14: M1 5a11 11 0 0 1 16 0 / M4 8.5a7 7 0 0 1 10 0 / M7 12a3 3 0 0 1 4 0
private fun wifiArcs(d: DrawScope, c: Color, stroke: Float) {
    // The x and y scales are separate, so on a canvas not shaped 18:14 (WifiGlyph's 16×14 gives sx
    // ≈ 0.89, sy = 1) the arcs become elliptical; the stroke width follows sx only.
    val sx = d.size.width / 18f
    val sy = d.size.height / 14f
    val st = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke * sx, cap = androidx.compose.ui.graphics.StrokeCap.Round)
    fun arc(x0: Float, y0: Float, x1: Float, r: Float) {
        val h = (x1 - x0) / 2f
        val cy = y0 + sqrt(r * r - h * h)
        // The arc's ends are (x0, y0) and (x1, y0), and its centre sits below that chord at cy, so
        // h must not exceed r or sqrt yields NaN. For arc(1, 5, 17, 11): h = 8, cy ≈ 12.55 and the
        // sweep is about 93.3°.
        val sweep = Math.toDegrees(2.0 * asin((h / r).toDouble())).toFloat()
        // Compose measures angles clockwise from 3 o'clock, so 270° points up and starting at 270
        // − sweep/2 keeps the arc symmetric about the top.
        d.drawArc(
            color = c, startAngle = 270f - sweep / 2f, sweepAngle = sweep, useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(((x0 + x1) / 2f - r) * sx, (cy - r) * sy),
            size = androidx.compose.ui.geometry.Size(2 * r * sx, 2 * r * sy),
            style = st,
        )
    }
    arc(1f, 5f, 17f, 11f)
    arc(4f, 8.5f, 14f, 7f)
    arc(7f, 12f, 11f, 3f)
}
