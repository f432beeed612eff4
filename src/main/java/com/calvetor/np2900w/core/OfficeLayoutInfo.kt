package com.calvetor.np2900w.core

/** What a document is made of: its kind, page total, and per-sheet layout. */
data class OfficeLayoutInfo(val kind: OfficeKind, val pages: Int, val sheets: List<OfficeSheet>) {
    /**
     * Spreadsheets: expand each chosen sheet to one entry per PDF page that sheet spans.
     * Other kinds: null (every page gets the same rule).
     */
    fun pageSheets(chosen: List<Int>?, pdfPages: Int): List<OfficeSheet>? {
        // Any kind other than Calc returns null, even when sheets are listed.
        if (kind != OfficeKind.Calc) return null
        val out = ArrayList<OfficeSheet>()
        for (s in sheets) {
            // A null choice keeps every sheet. Output follows the order of sheets, not of chosen.
            if (chosen != null && s.index !in chosen) continue
            // Sheets of 2 and 3 pages give 5 entries; a 0-page sheet adds none.
            repeat(s.pages) { out += s }
        }
        // If the PDF doesn't line up with the sheet spans,
        // refuse the exact map rather than shift every layout after it.
        return if (out.size == pdfPages) out else null
    }
}
