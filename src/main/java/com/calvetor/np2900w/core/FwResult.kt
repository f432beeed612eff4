package com.calvetor.np2900w.core

/**
 * The result of a firmware step: [key] names the message, [arg] and [detail]
 * fill it, [direct] marks a failure shown as is.
 */
data class FwResult(val ok: Boolean, val key: String, val arg: String = "", val detail: String = "", val direct: Boolean = false)
