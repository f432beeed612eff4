/*
 * Reports a finished step; ok is true only when code is zero.
 */
package com.calvetor.np2900w.core

data class RmDone(val of: Int, val code: Int, val message: String) { val ok get() = code == 0 }
