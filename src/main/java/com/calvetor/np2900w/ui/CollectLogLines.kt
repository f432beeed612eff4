/*
 * Suspends forever collecting driver log lines, buffering them in heard until loaded is set, then
 * appending them to text.
 */
package com.calvetor.np2900w.ui

import androidx.compose.runtime.MutableState
import com.calvetor.np2900w.app.Driver
import kotlin.jvm.internal.Ref

internal suspend fun collectLogLines(
    loaded: Ref.BooleanRef,
    heard: ArrayList<String>,
    text: MutableState<String>,
): Nothing = Driver.logLines.collect(LogLinesCollector(loaded, heard, text))
