/*
 * Maps integer platform codes to client kinds; unknown codes become Other.
 */
package com.calvetor.np2900w.core

enum class RemoteKind(val code: Int) {
    Other(0), IPhone(1), Android(2), Windows(3), Mac(4);

    companion object {
        fun of(code: Int) = entries.find { it.code == code } ?: Other
    }
}
