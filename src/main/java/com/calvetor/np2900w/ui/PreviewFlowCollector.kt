package com.calvetor.np2900w.ui

import kotlinx.coroutines.flow.FlowCollector

class PreviewFlowCollector(
    private val st: SheetState,
    private val worker: PreviewWorker,
    private val count: Int,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        // Replaces the visible set wholesale, so pages scrolled out of view are dropped before the
        // worker is asked.
        st.visible.clear()
        st.visible.addAll(value)
        // Each emission re-targets the worker around the current page, bounded by count.
        worker.want(st.cur, nearest(st.visible, st.cur, count))
    }
}

/** The pages of [visible] that the document has (below [count]), nearest to [cur] first. */
fun nearest(visible: Collection<Int>, cur: Int, count: Int): List<Int> =
    visible.filter { it in 0 until count }.sortedBy { kotlin.math.abs(it - cur) }
