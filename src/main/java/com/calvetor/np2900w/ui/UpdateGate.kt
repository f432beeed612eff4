/*
 * Draws a full-screen card for a required app update from one AppUpdater.Ui snapshot: an icon, a
 * title, version text, optional notes, an area that depends on u.phase, and a footer note. The
 * caller supplies onUpdate and onAllow, and this code only wires them to buttons. It changes no
 * updater state itself. Downloading shows progress with no button. NeedsPermission uses onAllow,
 * and every other phase uses onUpdate. GateButton gives all these buttons the same styling.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.BuildConfig
import com.calvetor.np2900w.app.AppUpdater
import kotlin.ranges.coerceIn

/**
 * Full-screen mandatory update gate. Shown as a blocking overlay: the solid purple action bar, the required
 * version, the changelog, and a determinate download progress. No close affordance, swallows every touch.
 * [onUpdate] is bound to the update/retry buttons, [onAllow] to the permission button.
 */
@Composable
fun UpdateGate(u: AppUpdater.Ui, onUpdate: () -> Unit, onAllow: () -> Unit) {
    // The empty clickable with no indication sits before the inset and padding modifiers. It
    // therefore covers the whole screen, including the inset and 16dp margins, and takes every tap
    // without a ripple, so nothing underneath can be reached.
    Box(
        Modifier.fillMaxSize().background(Color(0xF2F7F2F7))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One shape is shared by the background and the border, so the outline follows the same
        // rounded corners as the white fill.
        val shape = RoundedCornerShape(16.dp)
        // widthIn comes before fillMaxWidth, so the card fills the width only up to 460dp.
        // verticalScroll comes before the inner padding, so the padding scrolls with the content
        // when the card is taller than the screen.
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth()
                .background(Color.White, shape)
                .border(1.2.dp, Mtc.cardLine, shape)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(56.dp).background(Mtc.purple, CircleShape), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(26.dp)) {
                    // The icon is drawn on a 24-unit grid scaled to the canvas. For example, a
                    // 26dp canvas at density 2 is 52px wide, so s is about 2.17px and the 2.6-unit
                    // stroke is about 5.6px.
                    val s = size.width / 24f
                    val stroke = Stroke(2.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    // Each moveTo starts a separate subpath. The first is a shaft from y 3 to 15,
                    // the second is a chevron whose tip meets the shaft at (12, 15), and the third
                    // is a base line at y 20.
                    val arrow = Path().apply {
                        moveTo(12f * s, 3f * s); lineTo(12f * s, 15f * s)
                        moveTo(6.5f * s, 9.5f * s); lineTo(12f * s, 15f * s); lineTo(17.5f * s, 9.5f * s)
                        moveTo(4f * s, 20f * s); lineTo(20f * s, 20f * s)
                    }
                    // The path is drawn with a Stroke style, so its open subpaths are outlined and
                    // never filled.
                    drawPath(arrow, Color.White, style = stroke)
                }
            }
            BasicText(
                L10n.t("update.required.title"), modifier = Modifier.padding(top = 14.dp),
                style = TextStyle(color = Mtc.deep, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            )
            // An empty newest selects the text variant without a version number. This build's
            // version is passed in both branches.
            BasicText(
                if (u.newest.isNotEmpty()) L10n.f("update.required.text", u.newest, BuildConfig.VERSION_NAME)
                else L10n.f("update.required.text.play", BuildConfig.VERSION_NAME),
                modifier = Modifier.padding(top = 10.dp),
                style = TextStyle(color = Mtc.ink, fontSize = 14.5.sp, textAlign = TextAlign.Center),
            )
            // isNotBlank hides the section when the notes contain only whitespace, not just when
            // they are empty.
            if (u.notes.isNotBlank()) {
                // This scroll is nested inside the card's own vertical scroll. heightIn(max =
                // 160.dp) gives it a bounded height, because a vertical scroller measured with
                // unbounded height throws. Long notes therefore scroll inside this box.
                Column(
                    Modifier.padding(top = 14.dp).fillMaxWidth().heightIn(max = 160.dp)
                        .background(Mtc.wash, RoundedCornerShape(10.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    BasicText(L10n.t("update.required.whatsnew"), style = TextStyle(color = Mtc.factLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                    BasicText(u.notes, modifier = Modifier.padding(top = 4.dp), style = TextStyle(color = Mtc.ink, fontSize = 13.sp))
                }
            }
            // Exactly one branch renders, chosen by u.phase. It is centred across the full card
            // width.
            Box(Modifier.padding(top = 18.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when (u.phase) {
                    AppUpdater.Phase.Downloading -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // coerceIn keeps the fraction within 0..1, so a percent of 130 draws 1.0
                        // and -5 draws 0.0. The label below formats u.percent as it is.
                        LinearProgressIndicator(
                            progress = { u.percent.coerceIn(0, 100) / 100f },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = Mtc.purple, trackColor = Mtc.wash,
                        )
                        BasicText(L10n.f("update.required.downloading", u.percent), modifier = Modifier.padding(top = 8.dp),
                            style = TextStyle(color = Mtc.muted, fontSize = 13.sp))
                    }
                    // Installing shows a note and still offers the same update button as Idle,
                    // bound to onUpdate.
                    AppUpdater.Phase.Installing -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        BasicText(L10n.t("update.required.installing"), modifier = Modifier.padding(bottom = 12.dp),
                            style = TextStyle(color = Mtc.muted, fontSize = 13.sp, textAlign = TextAlign.Center))
                        GateButton(L10n.t("update.required.now"), onUpdate)
                    }
                    // This is the only phase whose button calls onAllow instead of onUpdate.
                    AppUpdater.Phase.NeedsPermission -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        BasicText(L10n.t("update.required.allow.note"), modifier = Modifier.padding(bottom = 12.dp),
                            style = TextStyle(color = Mtc.ink, fontSize = 13.sp, textAlign = TextAlign.Center))
                        GateButton(L10n.t("update.required.allow"), onAllow)
                    }
                    // Failed shows the retry label but calls the same onUpdate callback as the
                    // first attempt.
                    AppUpdater.Phase.Failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        BasicText(L10n.t("update.required.failed"), modifier = Modifier.padding(bottom = 12.dp),
                            style = TextStyle(color = Mtc.bad, fontSize = 13.sp, textAlign = TextAlign.Center))
                        GateButton(L10n.t("update.required.retry"), onUpdate)
                    }
                    AppUpdater.Phase.Idle -> GateButton(L10n.t("update.required.now"), onUpdate)
                }
            }
            // The footer note sits outside the phase switch, so every phase shows it.
            BasicText(L10n.t("update.required.note"), modifier = Modifier.padding(top = 16.dp),
                style = TextStyle(color = Mtc.muted, fontSize = 12.sp, textAlign = TextAlign.Center))
        }
    }
}

/**
 * GateButton makes the whole 46dp full-width row the click target. The text is centred both ways,
 * and the border uses the same 10dp corners as the fill.
 */
@Composable
private fun GateButton(text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .background(Mtc.purple, RoundedCornerShape(10.dp))
            .border(1.2.dp, Mtc.deep, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) { BasicText(text, style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)) }
}
