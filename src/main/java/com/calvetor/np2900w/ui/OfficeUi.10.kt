package com.calvetor.np2900w.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.calvetor.np2900w.core.QrCodes
import com.calvetor.np2900w.core.RmInfo
import kotlin.math.min

// Opens the system chooser to share the link; failures are ignored.
private fun RowScope.shareLink(context: Context, state: ShareState) {
    runCatching {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, state.link),
                null,
            ),
        )
    }
}

@Composable
fun QrImage(text: String, modifier: Modifier = Modifier) {
    // Encoding reruns only when the text changes.
    val matrix = remember(text) { QrCodes.encode(text) }
    val background = Color.White
    val foreground = Color.Black
    Canvas(modifier.background(background)) {
        // Quiet zone of four modules on each side, code centred in the canvas.
        val quiet = 4
        val modules = matrix.size + quiet * 2
        // The smaller side sets the module size so the code and quiet zone always fit, e.g. a
        // 21-module matrix gives 29 modules, so 290 px gives 10 px each.
        val module = min(size.width, size.height) / modules
        // Half the leftover space centres the code, then the quiet zone is skipped.
        val xOffset = (size.width - module * modules) / 2f + quiet * module
        val yOffset = (size.height - module * modules) / 2f + quiet * module
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix[x, y]) {
                    // The extra half unit makes neighbouring squares overlap slightly, so
                    // fractional module sizes leave no hairline gaps between dark modules.
                    drawRect(foreground, topLeft = Offset(xOffset + x * module, yOffset + y * module), size = Size(module + 0.5f, module + 0.5f))
                }
            }
        }
    }
}

private fun updateInfo(state: androidx.compose.runtime.MutableState<RmInfo>, info: RmInfo) { state.value = info }
private fun updateText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun updateLong(state: MutableLongState, value: Long) { state.longValue = value }
