/*
 * Draws the status screen's main card from one StatusModel: a printer illustration, a title, an
 * optional subtitle, a progress row, a hold notice and action buttons. The narrow flag picks the
 * layout. The wide layout places left and right fact columns beside a full-size hero. The narrow
 * layout scales the hero to the measured width and moves every fact into one row below the text.
 * All taps leave through callbacks, and the card keeps no state beyond remembered interaction
 * sources and click lambdas.
 */
package com.calvetor.np2900w.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One purple tint serves as both the spot and ambient colour of the card's drop shadow.
 */
private val Shadow = Color(0xFF5E185B)

@Composable
private fun HeroCard(
    model: StatusModel,
    narrow: Boolean,
    onHeroTap: () -> Unit,
    onCancel: (String) -> Unit,
    fileButton: String,
    onContinue: (String) -> Unit,
    onTrayOk: () -> Unit,
) {
    // The shadow, both backgrounds and the border share this shape, so all of them follow the same
    // 12 dp corners.
    val shape = RoundedCornerShape(12.dp)
    Box(Modifier.fillMaxWidth()) {
        // Modifier order matters here. The shadow goes first, so it draws beneath everything. The
        // opaque white fill comes before the translucent accent gradient, so the gradient (about
        // 11% alpha at the top, about 2% at the bottom) blends over white rather than over
        // whatever sits behind the card. Padding comes last, so only the content is inset.
        Column(
            Modifier
                .fillMaxWidth()
                .shadow(6.dp, shape, spotColor = Shadow, ambientColor = Shadow)
                .background(Color.White, shape)
                .background(
                    Brush.verticalGradient(
                        listOf(model.accent.copy(0.10980392f),
                               model.accent.copy(0.023529412f))
                    ), shape)
                .border(1.2.dp, Mtc.cardLine, shape)
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Printer illustration at width w; its height keeps the 248.5 : 142 ratio.
            val heroContent = @Composable { w: Float ->
                PrinterHero(
                    model.mode, model.accent, model.wifi, model.wifiFlow, model.usb,
                    model.cloud || model.cloudJob,
                    Modifier
                        .size(w.dp, (142.0f * w / 248.5f).dp)
                        .clickable(remember { MutableInteractionSource() }, null, onClick = onHeroTap),
                    model.paper,
                )
            }
            if (narrow) {
                // Hero scaled and shifted to fit the available width.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // heroFit gets the available width in dp and returns a pair. The first value
                    // is the hero width handed to heroContent, and the second is a start padding
                    // that shifts the hero sideways.
                    val (f, lift) = heroFit(maxWidth.value)
                    Box(Modifier.padding(start = lift.dp)) { heroContent(f) } } }
            else {
                // Both fact columns have weight 1f, so they split whatever width the hero leaves
                // over equally.
                Row(Modifier.fillMaxWidth(), Arrangement.Start,
                    Alignment.CenterVertically) {
                    // Left facts.
                    Column(Modifier.weight(1f).padding(start = 10.dp, top = 6.dp, end = 8.dp),
                        horizontalAlignment = Alignment.Start) {
                        model.factsLeft.forEach { FactView(it) } }
                    // At width 248.5 the height works out to 142 * 248.5 / 248.5 = 142 dp, which
                    // is the illustration's natural size.
                    heroContent(248.5f)
                    // The 56 dp top padding starts the right-hand facts lower than the left-hand
                    // ones.
                    Column(Modifier.weight(1f).padding(start = 8.dp, top = 56.dp, end = 10.dp),
                        horizontalAlignment = Alignment.End) {
                        model.factsRight.forEach { FactView(it, true) } } }
            }
            BasicText(
                model.title, Modifier.padding(top = 2.dp),
                TextStyle(
                    color = Mtc.titleOf(model.mode), fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                ),
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            // An empty subtitle is skipped entirely, so no blank 3 dp gap appears under the title.
            if (model.sub.isNotEmpty()) {
                BasicText(
                    model.sub, Modifier.padding(top = 3.dp).widthIn(max = 640.dp),
                    TextStyle(color = Mtc.muted, fontSize = 13.sp, textAlign = TextAlign.Center),
                )
            }
            if (model.showBar) {
                ProgressRow(model, onCancel)
            }
            // When hold is null, no notice is drawn.
            model.hold?.let {
                BasicText(
                    it, Modifier.padding(top = 6.dp).widthIn(max = 600.dp),
                    TextStyle(color = Mtc.amberText, fontSize = 12.sp, textAlign = TextAlign.Center),
                )
            }
            // The continue button exists only while continueId is non-null, and it reports that id
            // back.
            model.continueId?.let { jid ->
                val label = L10n.t("dup.go")
                // The remember call is keyed on both the id and the callback. The lambda is
                // rebuilt only when either one changes, so it never reports a stale id.
                val onClick = remember(jid, onContinue) { { onContinue(jid) } }
                SmallButton(label, Modifier.padding(top = 10.dp), onClick = onClick)
            }
            // The tray button shows only while trayGate is true.
            if (model.trayGate) {
                SmallButton(L10n.t("tray.ok"), Modifier.padding(top = 10.dp), onClick = onTrayOk)
            }
            // The narrow layout concatenates the facts, left list first and right list second,
            // into a single spaced row.
            if (narrow) {
                // At this width all facts are shown compactly in one row under the hero.
                Row(Modifier.padding(top = 10.dp), Arrangement.spacedBy(18.dp),
                    Alignment.Top) {
                    (model.factsLeft + model.factsRight).forEach {
                        FactView(it) } } }
        }
        // The file button floats over the card's top-end corner.
        if (fileButton.isNotEmpty()) {
            // The button is a later child of the outer Box, so it paints over the card. It reuses
            // onHeroTap, so tapping it has the same effect as tapping the illustration.
            FileButton(fileButton, !narrow,
                Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp),
                onHeroTap)
        }
    }
}
