package com.calvetor.np2900w.core

/**
 * The result of a firmware call: whether it succeeded, the printer's code and [message], and the firmware [version]
 * the printer reports back.
 */
data class NplFwResult(
    val ok: Boolean,
    val code: String,
    val message: String,
    val version: String,
)
