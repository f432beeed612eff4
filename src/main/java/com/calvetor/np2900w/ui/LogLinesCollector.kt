package com.calvetor.np2900w.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Appends new log lines to the text once the log is loaded, and buffers them in [heard] until then. */
internal class LogLinesCollector(
    private val loaded: Ref.BooleanRef,
    private val heard: ArrayList<String>,
    private val text: MutableState<String>,
) : FlowCollector<String> {
    /**
     * Until loaded is set, lines are only buffered in heard and nothing is appended to the text.
     */
    override suspend fun emit(value: String) {
        if (loaded.element) text.addLogText(value) else heard.add(value)
    }
}
