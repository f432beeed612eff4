package com.calvetor.np2900w.core

/**
 * The user's page selection for one job: a range string
 * ("1-3,7,10-") plus Odd/Even, with optional per-page click toggles.
 *
 * The [range] text controls which pages are eligible. Parity and
 * clicks are then applied on top: clicks record only *deviations*
 * from the parity rule, and a new range or parity drops them.
 *
 * [rangeValid] false means the typed range has errors.
 */
class PageChoice(
    /** Total pages in the document. */
    val count: Int,
    /** Initial range text. */
    range: String = "",
    /** Initial parity. */
    parity: PageParity = PageParity.All,
) {
    init {
        require(count >= 1)
    }
    /** The range text as the user typed it. */
    var range: String = ""
        private set

    /** Odd/Even/All parity mode. */
    var parity: PageParity = parity
        private set

    /** False when [range] has parse errors. */
    var rangeValid: Boolean = true
        private set

    private var base: List<Int> = (0 until count).toList()

    /** page → explicit on/off deviating from the parity rule. */
    private val clicks = HashMap<Int, Boolean>()

    /**
     * Must stay after the base and clicks declarations: initializers run in order, and setRange
     * reads both.
     */
    init {
        setRange(range)
    }

    /** Set the range text; resets clicks so the new range applies cleanly. */
    fun setRange(text: String): Boolean {
        range = text
        // Blank text selects every page, not none.
        val parsed = if (text.isBlank()) (0 until count).toList()
        else PageRange.parse(text, count)
        rangeValid = parsed != null
        // An invalid range keeps the previous base. An unchanged page set keeps the clicks and
        // returns false.
        if (parsed != null && parsed != base) {
            base = parsed
            clicks.clear()
            return true
        }
        return false
    }

    /** Change parity and drop all explicit clicks. */
    fun setParity(p: PageParity) {
        if (p == parity) return
        parity = p
        clicks.clear()
    }

    /** Whether [page] prints by range and parity alone, ignoring clicks. */
    fun byRule(page: Int): Boolean =
        page in base && when (parity) {
            // Indexes are 0-based, so odd 1-based pages have even indexes: index 0 is page 1.
            PageParity.Odd -> page % 2 == 0
            PageParity.Even -> page % 2 == 1
            PageParity.All -> true
        }

    /** Whether page [page] is selected for printing. */
    fun prints(page: Int): Boolean =
        page in 0 until count && (clicks[page] ?: byRule(page))

    /** Toggle one page. */
    fun toggle(page: Int) {
        if (page !in 0 until count) return
        // A click can select a page outside the range, because prints checks clicks before the
        // rule.
        val want = !prints(page)
        val rule = byRule(page)
        // Only deviations from the rule are stored, so a second toggle removes the entry instead
        // of recording a click.
        if (want == rule) clicks.remove(page) else clicks[page] = want
    }

    /** The 0-based selected pages in ascending order. */
    val pages: List<Int>
        get() = (0 until count).filter { prints(it) }

    /** Null when every page prints. */
    val jobPages: List<Int>?
        get() = pages.takeIf { it.size != count }

    /** True when the range is valid and at least one page prints. */
    val ready: Boolean
        get() = rangeValid && pages.isNotEmpty()

    /** Fresh choice with the same range and parity over [n] pages. */
    fun withCount(n: Int): PageChoice = PageChoice(n, range, parity)
}
