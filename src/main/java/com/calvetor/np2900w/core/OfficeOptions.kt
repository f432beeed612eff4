package com.calvetor.np2900w.core

/**
 * The user's choices for printing a document: sheets selection, page turn,
 * fit, and a page grid for spreadsheets.
 */
data class OfficeOptions(
    val turn: PageTurn = PageTurn.Auto,
    val sheets: List<Int>? = null,      // spreadsheets only; null = every sheet
    val fit: SheetFit = SheetFit.AsFile,
    val grid: Boolean? = null,          // spreadsheets only; null = the app's default
) {
    /**
     * True only when every field holds its constructor default, i.e. the options equal Default.
     */
    val isDefault: Boolean get() =
        turn == PageTurn.Auto && sheets == null && fit == SheetFit.AsFile && grid == null

    /** Cache key for the PDF this configuration renders to. */
    val key: String get() =
        "${turn.key}|${sheets?.joinToString(",") ?: "*"}|${fit.key}|${grid?.let { if (it) "1" else "0" } ?: "-"}"

    companion object {
        /**
         * Data-class equality makes any OfficeOptions() equal to this instance.
         */
        val Default = OfficeOptions()
    }
}
