package com.calvetor.np2900w.ui

/**
 * Lao UI texts, keyed by message id. None is translated yet: L10n falls back to English per key.
 */
object Strings_lo {
    val map: Map<String, String> = emptyMap()
}
