/*
 * Draws and animates a duplex-printing hint card in Compose. DuplexStage runs a frame-clock loop
 * that turns elapsed time into a scene time within one ROUND. It hands that time to Stage.draw,
 * scaled from 460x330 scene units to the canvas width, and reports each value through onFrame.
 * DuplexCard keeps its own copy of that time through onFrame and derives the blinking light and
 * the press highlight from it. It also holds a going flag that locks the button after a tap.
 * DuplexPopup wraps the card in a dialog that neither the back button nor an outside tap closes.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calvetor.np2900w.R
import kotlin.math.floor

/**
 * Duplex hint card. The scene itself is drawn by `Stage` on a 460x330
 * viewBox, scaled uniformly to the canvas width.
 */

/** Length of one scene loop, in seconds. */
private const val ROUND = 9.6

/**
 * Loops the duplex scene every [ROUND] seconds, or shows a single frame when
 * frozenAt is set. Each frame's time is reported to onFrame.
 */
@Composable
fun DuplexStage(
    modifier: Modifier = Modifier,
    frozenAt: Float? = null,
    onFrame: (Float) -> Unit = {},
) {
    // Both bitmaps are only handed on to Stage.draw; this composable draws nothing with them
    // itself.
    val hand = ImageBitmap.imageResource(id = R.drawable.duplex_hand)
    val point = ImageBitmap.imageResource(id = R.drawable.duplex_point)
    // Starts at frozenAt, or 0, so the first draw before the effect runs already shows the right
    // frame.
    var t by remember { mutableFloatStateOf(frozenAt ?: 0f) }

    // Keyed on frozenAt, so changing it cancels any running loop and restarts the effect. A frozen
    // value is set and reported once, and no loop runs.
    LaunchedEffect(frozenAt) {
        if (frozenAt != null) {
            t = frozenAt
            onFrame(frozenAt)
            return@LaunchedEffect
        }
        // Time zero is the first frame after launch, not the moment of composition. For example,
        // 12.0 s later s % 9.6 gives 2.4.
        val start = withFrameNanos { it }
        while (true) {
            // Each call suspends until the next frame. The loop ends only when the effect is
            // cancelled, either by leaving composition or by a change of frozenAt.
            withFrameNanos { now ->
                val s = (now - start) / 1_000_000_000.0
                t = ((s % ROUND)).toFloat()
                onFrame(t)
            }
        }
    }

    // Pins the canvas's layout direction to left-to-right, so the DrawScope passed to Stage.draw
    // reports Ltr in every locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // aspectRatio fixes the height to width * 330 / 460. A 920 px wide canvas is 660 px tall,
        // and the scale below is 2.
        Canvas(
            modifier = modifier.aspectRatio(460f / 330f),
            onDraw = {
                // Map the 460x330 scene units onto the canvas box; the transform
                // and size are restored afterwards.
                val s = size.width / 460f
                with(drawContext) {
                    val saved = size
                    canvas.save()
                    try {
                        transform.scale(s, s, pivot = Offset.Zero)
                        // Stage.draw works in scene units. At scale 2, scene x 230 lands at 460
                        // px. The finally block keeps save and restore balanced even if drawing
                        // throws.
                        with(Stage) { this@Canvas.draw(t.toDouble(), hand, point) }
                    } finally {
                        canvas.restore()
                        size = saved
                    }
                }
            },
        )
    }
}

/** Non-dismissable dialog showing the duplex card. */
@Composable
fun DuplexPopup(onGo: () -> Unit) {
    // usePlatformDefaultWidth = false lets the card's own padding and widthIn(max = 430.dp) decide
    // its width.
    Dialog(
        onDismissRequest = { /* intentionally not dismissable by outside tap */ },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        DuplexCard(onGo = onGo)
    }
}

/**
 * Card with a blinking head light, the stage, a Go button and a hint line. frozenAt passes
 * straight to the stage to show a still frame.
 */
@Composable
fun DuplexCard(frozenAt: Float? = null, onGo: () -> Unit) {
    // Once set by a tap, going is never cleared while the card stays in composition. It greys the
    // button, swaps the label and turns off the press highlight.
    var going by remember { mutableStateOf(false) }
    // Mirrors the stage's time through onFrame. Each written frame changes it, so the card
    // recomposes along with the animation.
    var t by remember { mutableFloatStateOf(frozenAt ?: 0f) }
    // Toggles every 0.1 s of scene time. At t = 0.25, floor(2.5) = 2 is even, so the light is on;
    // at t = 0.31 it gives 3, so the light is off.
    val blink = (floor(t * 10).toInt() % 2) == 0
    // At t = 8.0 this is true unless going, because 8.0 falls in the press window.
    val pressing = !going && duplexPressing(t)

    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .padding(20.dp)
            .widthIn(max = 430.dp)
            .fillMaxWidth()
            .shadow(18.dp, shape)
            .background(Color.White, shape)
            .border(1.dp, Color(0x1F93278F), shape)
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Head with indicating light.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pale ring that stays in place; only the inner dot follows blink.
            Box(
                modifier = Modifier
                    .size(19.dp)
                    .background(Color(0x2E2B6CB0), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (blink) {
                    Box(
                        modifier = Modifier
                            .size(11.dp)
                            .background(Color(0xFF2B6CB0), CircleShape),
                    )
                }
            }
            BasicText(
                text = L10n.t("dup.title"),
                modifier = Modifier.padding(start = 9.dp),
                style = TextStyle(
                    color = Mtc.deep,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        // Illustration box (the duplex stage).
        Box(
            modifier = Modifier
                .padding(top = 8.dp, bottom = 4.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.verticalGradient(
                        0f to Color(0xFFF6F1F7),
                        0.7f to Color.White,
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Feeds every stage frame back into t, which drives blink and pressing above.
            DuplexStage(modifier = Modifier.fillMaxWidth(), frozenAt = frozenAt, onFrame = { t = it })
        }

        // Action line + Go button.
        BasicText(
            text = L10n.t("dup.line"),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, start = 2.dp, end = 2.dp, bottom = 14.dp),
            style = TextStyle(
                color = Color(0xFF3B3340),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            ),
        )
        // Outer box paints a tinted halo only during the press window. Its 4 dp padding leaves the
        // halo visible around the button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (pressing) Color(0x2E93278F) else Color.Transparent, RoundedCornerShape(16.dp))
                .padding(4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Tapping sets going before calling onGo, and the click is disabled once going is
            // true.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(
                        if (going) Color(0xFFB48AB2) else Mtc.purple,
                        RoundedCornerShape(12.dp),
                    )
                    .clickable(enabled = !going) { going = true; onGo() },
                contentAlignment = Alignment.Center,
            ) {
                // The label key switches between "dup.go" and "dup.going" with the going flag.
                BasicText(
                    text = L10n.t(if (going) "dup.going" else "dup.go"),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }

        // Alternative hint.
        BasicText(
            text = L10n.t("dup.alt"),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            style = TextStyle(
                color = Color(0xFF6B6170),
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/** True while the scene shows the press, for t in [7.05, 9.2). */
fun duplexPressing(t: Float): Boolean = t >= 7.05f && t < 9.2
