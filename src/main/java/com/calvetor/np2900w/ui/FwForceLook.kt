package com.calvetor.np2900w.ui

/**
 * What the firmware force-update card shows.
 *
 * [pct] is the progress while bytes are moving, -1 in the other running phases,
 * and null when no update is running.
 */
class FwForceLook(
    val name: String,
    val current: String,
    val newest: String,
    val state: String?,
    val bad: Boolean,
    val button: Boolean,
    val pct: Int?
)
