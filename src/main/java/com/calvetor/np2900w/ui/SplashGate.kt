package com.calvetor.np2900w.ui

/** Decides whether and for how long the startup splash runs. */
object SplashGate {
    /** Copyright line. */
    const val RIGHTS = "© 2026 Example Co. All rights reserved."

    /** Splash length when a shared file is being opened. */
    const val SHORT_MS = 1_000L

    /** Splash length otherwise. */
    const val FULL_MS = 2_000L

    /** Length of the fade-out at the end of the splash. */
    const val FADE_MS = 350L

    /** When the fade-out starts, measured from the start of the splash. */
    fun fadeAt(lengthMs: Long): Long = (lengthMs - FADE_MS).coerceAtLeast(0)

    /** Whether the splash has already played. */
    @Volatile
    var played = false

    /**
     * How long the splash runs, or null when it is skipped: only the first time in the process, and
     * not when state was restored or a printer is auto-opened.
     */
    fun lengthFor(
        firstInProcess: Boolean,
        restored: Boolean,
        autoOpen: Boolean,
        sharedFile: Boolean,
    ): Long? = when {
        // Any skip condition wins over sharedFile, so a restored or auto-opened launch gets null
        // even with a shared file.
        !firstInProcess || restored || autoOpen -> null
        // With 1 000 ms, fadeAt gives 650 ms as the fade start.
        sharedFile -> SHORT_MS
        else -> FULL_MS
    }
}
