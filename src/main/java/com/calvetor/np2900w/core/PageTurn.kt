package com.calvetor.np2900w.core

/**
 * Page orientation choice; [key] is its stored form.
 */
enum class PageTurn(val key: String) {
    /**
     * parse maps null and unknown keys here too, so Auto is the default.
     */
    Auto(""),
    Portrait("portrait"),
    Landscape("landscape");

    companion object {
        /** Entry whose key matches; a null or unknown key gives [Auto]. */
        fun parse(key: String?): PageTurn = entries.firstOrNull { it.key == (key ?: "") } ?: Auto
    }
}
