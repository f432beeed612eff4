package com.calvetor.np2900w.core

/**
 * Which printers a job is aimed at: a set of selected serials, toggled by the
 * user. Seeded with [first] when it is a 12-character serial.
 */
class PrinterPick(first: String?) {
    private val sel = LinkedHashSet<String>()                 // selected serials, upper case

    /**
     * The length is checked before upper-casing; a null or non-12-character seed leaves nothing
     * selected.
     */
    init { first?.takeIf { it.length == 12 }?.let { sel.add(it.uppercase()) } }

    /** Whether [serial] is selected. */
    fun has(serial: String): Boolean = serial.uppercase() in sel

    /** Check-mark toggle — an individual printer's selection flips. */
    fun toggle(serial: String) {
        val s = serial.uppercase()
        // remove returns false when absent, which turns the toggle into an add.
        if (!sel.remove(s)) sel.add(s)
    }

    /** Whether [online] is non-empty and every printer in it is selected. */
    fun allOf(online: List<String>): Boolean = online.isNotEmpty() && online.all { has(it) }

    /** Select none when every [online] printer is selected, else select them all. */
    fun selectAllOrNone(online: List<String>) {
        // Clearing drops selections outside [online] too, while selecting all keeps them. An empty
        // [online] changes nothing.
        if (allOf(online)) sel.clear() else sel.addAll(online.map { it.uppercase() })
    }

    /** The selected printers of [online], in the caller's list order. */
    fun targets(online: List<String>): List<String> = online.filter { has(it) }
}
