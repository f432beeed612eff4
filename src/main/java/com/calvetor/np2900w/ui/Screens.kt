package com.calvetor.np2900w.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Body = TextStyle(color = Mtc.Ink, fontSize = 13.sp)
internal val Muted = TextStyle(color = Mtc.Muted, fontSize = 12.sp)
private val H1 = TextStyle(color = Mtc.Deep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Order matters: the bottom padding sits outside the white background as a gap between cards,
    // and the last padding sits inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.CardLine, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
fun MtcButton(text: String, primary: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val s = RoundedCornerShape(9.dp)
    // A disabled state is checked first so it overrides primary in all three colours.
    val bg = when {
        !enabled -> Color(0xFFEAEAEA)
        primary -> Mtc.Purple
        else -> Color.White
    }
    val bd = when {
        !enabled -> Color(0xFFC0C0C0)
        primary -> Mtc.Deep
        else -> Mtc.Purple
    }
    val fg = when {
        !enabled -> Color(0xFF888888)
        primary -> Color.White
        else -> Mtc.Deep
    }
    // Clickable comes before the inner padding, so the whole 34dp box takes taps, not just the
    // text.
    Box(
        modifier
            .height(34.dp)
            .widthIn(min = 160.dp)
            .background(bg, s)
            .border(1.2.dp, bd, s)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center
    ) { BasicText(text, style = TextStyle(color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1) }
}

/**
 * Failures to start the activity, such as when no app can open the URL, come back as a failed
 * Result instead of throwing.
 */
fun openUrl(ctx: Context, url: String): Result<Unit> = runCatching {
    // NEW_TASK lets this start from a non-Activity context, such as the application context.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private val LED_BLUE = Color(0xFF1E6FD9)
private val LED_GREEN = Color(0xFF2E9E44)
private val LED_RED = Color(0xFFD93025)

/**
 * Each entry pairs an LED colour with a string key.
 */
internal val LIGHTS: List<Pair<Color, String>> = listOf(
    LED_BLUE to "light.blue.solid", LED_BLUE to "light.blue.blink",
    LED_GREEN to "light.green.beat", LED_GREEN to "light.green.fast", LED_GREEN to "light.green.slow",
    LED_RED to "light.red.blink", LED_RED to "light.red.solid",
    LED_RED to "light.red.2", LED_RED to "light.red.3"
)
internal val KEY_ROWS: List<Pair<Color, String>> = listOf(LED_BLUE to "key.hold3", LED_BLUE to "key.hold8")
