/*
 * Draws a full-screen launch splash whose layers (gradient, light sweep, logo, footer) each read
 * their opacity, offset or scale from an Animatable, and leaves by fading everything out before
 * calling onDone. Three effects run in sequence: the first records the first frame's time and
 * starts the entrance animations, the second waits for a deadline measured from that time and sets
 * closing, and the third runs the fade once closing is true. While shown, the root box consumes
 * all pointer input and exposes one accessibility label.
 */
package com.calvetor.np2900w.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * EaseOut and EaseInOut are internal so other files in the module can reuse them; EaseIn is
 * private and drives only the fade-out below.
 */
internal val EaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
private val EaseIn = CubicBezierEasing(0.42f, 0f, 1f, 1f)
internal val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * App-launch splash: a brand gradient with a single slow diagonal light sweep,
 * the logo settling softly, and a gently fading footer.
 *
 * [onDone] fires only after the fade-out animation has completed.
 */
@Composable
fun Splash(
    /** When true, the splash leaves on the shorter schedule. */
    hurry: State<Boolean>,
    reduceMotion: Boolean,
    onDone: () -> Unit,
) {
    // gradient, logo and foot run from 0 to 1, sweep from -1.4 to 1.4 canvas widths, and shown
    // only falls from 1 to 0.
    val gradient = remember { Animatable(0f) }
    val logo = remember { Animatable(0f) }
    val foot = remember { Animatable(0f) }
    val sweep = remember { Animatable(-1.4f) }
    val shown = remember { Animatable(1f) }
    // Minus one means no frame has been seen yet, which keeps the deadline effect inert until the
    // first effect sets it.
    val bornAt = remember { mutableLongStateOf(-1L) }
    val closing = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The deadline starts at the very first frame.
        bornAt.longValue = withFrameMillis { it }
        // With reduced motion the gradient appears at once, the sweep never moves and its box is
        // not composed, and the logo and footer use shorter fades.
        if (reduceMotion) {
            gradient.snapTo(1f)
            launch { logo.animateTo(1f, tween(250, easing = EaseOut)) }
            launch { delay(300); foot.animateTo(1f, tween(250, easing = EaseOut)) }
        } else {
            // Full timeline after the first frame: gradient 0–450 ms, logo 80–630 ms, sweep
            // 450–1400 ms, footer 700–1100 ms.
            launch { gradient.animateTo(1f, tween(450, easing = EaseOut)) }
            launch { delay(80); logo.animateTo(1f, tween(550, easing = EaseOut)) }
            launch { delay(700); foot.animateTo(1f, tween(400, easing = EaseOut)) }
            launch { delay(450); sweep.animateTo(1.4f, tween(950, easing = EaseInOut)) }
        }
    }

    // Hurrying only shortens the remaining shown time; the fade-out itself is unchanged.
    val hurryNow = hurry.value
    // Restarts when bornAt is first set and whenever hurry flips. A restart cancels the pending
    // delay and recomputes it from the same bornAt, so switching to the short schedule late can
    // make dwellLeft zero or negative and close at once.
    LaunchedEffect(bornAt.longValue, hurryNow) {
        if (bornAt.longValue < 0L || closing.value) return@LaunchedEffect
        val now = withFrameMillis { it }
        // If fadeAt returned 1800 with bornAt 1000 and now 2300, dwellLeft would be 1000 + 1800 -
        // 2300 = 500 ms.
        val dwellLeft = (bornAt.longValue + SplashGate.fadeAt(if (hurryNow) SplashGate.SHORT_MS else SplashGate.FULL_MS)) - now
        if (dwellLeft > 0) delay(dwellLeft)
        closing.value = true
    }
    // The first run sees closing false and returns, so the fade starts only when the deadline
    // effect flips the flag.
    LaunchedEffect(closing.value) {
        if (!closing.value) return@LaunchedEffect
        shown.animateTo(0f, tween(SplashGate.FADE_MS.toInt(), easing = EaseIn))
        // Called only after the fade-out has finished.
        onDone()
    }

    // Alpha on the root layer lets the single fade dim every child together.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = shown.value }
            .background(Mtc.deep)
            // Consume every pointer event so the UI behind never sees it.
            .pointerInput(Unit) {
                // This loop never exits on its own and ends only when the splash leaves
                // composition.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
            .clearAndSetSemantics { contentDescription = "Lumetra NP2900W" },
    ) {
        // dim is the shorter side in dp, so the band and logo scale the same way in portrait and
        // landscape.
        val dim = minOf(maxWidth, maxHeight)
        // translationX takes pixels, so the sweep uses the pixel width rather than dp.
        val canvasPx = constraints.maxWidth.toFloat()

        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = gradient.value }
                .background(Brush.linearGradient(listOf(Mtc.deep, Mtc.purple))),
        )

        if (!reduceMotion) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .requiredSize(width = dim * 0.38f, height = maxHeight * 1.6f)
                    .graphicsLayer {
                        // On a 1080 px canvas the band moves from -1512 px through the centre to
                        // +1512 px.
                        translationX = sweep.value * canvasPx
                        rotationZ = 14f
                    }
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.07f),
                                Color.White.copy(alpha = 0.20f),
                                Color.White.copy(alpha = 0.07f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
        }

        Image(
            painter = painterResource(R.drawable.mtc_logo),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .align(Alignment.Center)
                .width(minOf(dim * 0.52f, 240.dp))
                .graphicsLayer {
                    alpha = logo.value
                    // Scale grows from 0.94 to 1.0 alongside opacity; at logo 0.5 it is 0.97.
                    val s = if (reduceMotion) 1f else 0.94f + logo.value * 0.06f
                    scaleX = s
                    scaleY = s
                },
        )

        // The footer sits above the navigation bar inset plus 28 dp and fades in with foot.
        BasicText(
            "\u00A9 2026 Lumetra. All rights reserved.",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 28.dp)
                .graphicsLayer { alpha = foot.value },
            style = TextStyle(
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}
