package com.calvetor.np2900w.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Renders one preview strip cell for the item at [index]: reads the [SheetState] revisions so the cell
 * recomposes when they change, takes the thumbnail from [PreviewWorker], and hands the cell's two callbacks to
 * [Thumb]. */
class PreviewItemContent(
    private val items: List<Int>,
    private val state: SheetState,
    private val worker: PreviewWorker,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val p = items[index]
        val rev = state.previewRev
        val rev2 = state.rev
        val pic = worker.thumb(index)
        val cur = index == state.cur
        val prints = state.pages.prints(index)
        val onSelect = remember(state, index) { PreviewSelect(state, index) }
        val onRemove = remember(state, index) { PreviewDelete(state, index) }
        Thumb(
            p = index,
            pic = pic,
            cur = cur,
            prints = prints,
            onSelect = onSelect,
            onRemove = onRemove,
        )
    }
}
