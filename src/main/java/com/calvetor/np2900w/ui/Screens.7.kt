package com.calvetor.np2900w.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LogView(modifier: Modifier = Modifier) {
    // Initial backlog comes from today's log tail off the UI thread; live
    // lines arriving meanwhile are collected and merged in afterwards.
    var text by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        fun addLine(line: String) {
            // Keep the buffer bounded: append, then drop from the front when large.
            val merged = if (text.isEmpty()) line else text + "\n" + line
            // Over 400,000 chars, the oldest 100,000 are dropped. A 400,001-char buffer keeps its
            // last 300,001, possibly cutting mid-line.
            text = if (merged.length > 400_000) merged.substring(100_000) else merged
        }
        // Locale.US keeps ASCII digits whatever the device locale.
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        val live = mutableListOf<String>()
        var backlogDone = false
        // UNDISPATCHED starts collecting right away, before the backlog read begins, so lines
        // emitted during that read land in live instead of being missed.
        launch(start = CoroutineStart.UNDISPATCHED) {
            com.calvetor.np2900w.app.LogStream.stream().collect { line ->
                if (!backlogDone) {
                    live.add(line)
                } else {
                    addLine(line)
                }
            }
        }
        val backlog = withContext(Dispatchers.IO) { Driver.readTail(day) }
        text = com.calvetor.np2900w.core.LogTail.merge(backlog, live).joinToString("\n")
        // Flipped only after the merged text is assigned, so any earlier line goes through live
        // rather than being appended and then overwritten.
        backlogDone = true
    }
    val vScroll = rememberScrollState()
    // Follows the newest line on every change.
    LaunchedEffect(text) { vScroll.scrollTo(vScroll.maxValue) }
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier
            .background(Color.White, shape)
            .border(1.dp, Mtc.line, shape)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        BasicText(
            text,
            modifier = Modifier.verticalScroll(vScroll).horizontalScroll(rememberScrollState()),
            style = TextStyle(color = Mtc.ink2, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
        )
    }
}

// Share the last 2000 log lines as text.
fun shareLog(ctx: Context) {
    // A failed read or a missing share target is swallowed silently.
    runCatching {
        val tail = Driver.logFile.readLines().takeLast(2000).joinToString("\n")
        // NEW_TASK lets a non-Activity context start the chooser.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tail),
                null,
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
