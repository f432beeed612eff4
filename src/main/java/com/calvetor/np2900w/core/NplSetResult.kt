/*
 * Holds a key, a code and a message; ok is true only when code equals NplSpec.SET_OK.
 */
package com.calvetor.np2900w.core

data class NplSetResult(val key: Int, val code: Int, val message: String) {
    val ok: Boolean get() = code == NplSpec.SET_OK
}
