/*
 * Lays out a status view that stacks a hero card, a queue header and a queue list, with the list
 * filling the remaining height and the caller's callbacks passed through to them; heroFit
 * separately derives a hero width and side gap from a card width.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun StatusScreen(
    model: StatusModel,
    onCancel: (String) -> Unit,
    onHeroTap: () -> Unit = {},
    fileButton: String = "",
    onContinue: (String) -> Unit = {},
    onTrayOk: () -> Unit = {},
) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 14.dp)) {
        // True when the padded width is under 520dp; HeroCard receives it as its second argument.
        val z = maxWidth < 520.dp
        // Narrow layout below 520dp.
        // Column{Hero, QueueHeader, weighted QueueList} — the queue takes the remaining height.
        Column(Modifier.fillMaxSize()) {
            HeroCard(model, z, onHeroTap, onCancel, fileButton, onContinue, onTrayOk)
            // The header count adds model.more to the number of listed queue entries.
            QueueHeader(model.queue.size + model.more)
            QueueList(model.queue, model.more, Modifier.weight(1f), onCancel)
        }
    }
}

private const val HERO_W = 248.5f
private const val HERO_H = 142f
private val Shadow = Color(0xFF5E185B)

/** Hero sizing from the live card width: returns the hero width (at most [HERO_W])
 *  and the side gap, which is never negative. */
fun heroFit(cw: Float): Pair<Float, Float> {
    val lm = cw - 38f
    val maxInk = minOf(HERO_W, lm / 0.986f)
    // Example: cw 300 gives lm 262, width 248.5, and gap min(25.75, 16.98) = 16.98.
    val best = minOf((cw - maxInk) / 2f, lm - 0.986f * maxInk).coerceAtLeast(0f)
    return maxInk to best
}
