package com.calvetor.np2900w.ui

/**
 * No-argument callback that toggles its stored page index on the sheet state.
 */
class TogglePageAction(
    private val st: SheetState,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        st.togglePage(i)
    }
}
