package com.calvetor.np2900w.ui

/**
 * No-argument callback that moves the sheet state to its stored index.
 */
class SelectPageAction(
    private val st: SheetState,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        st.go(i)
    }
}
