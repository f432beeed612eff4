/*
 * Holds one paper reading from a module snapshot: job text, sheets out, total sheets, motor flag
 * and fault.
 */
package com.calvetor.np2900w.core

/**
 * Замер бумаги по одному снимку модуля.
 */
data class PaperReading(
    /** Состояние задания в текстовом виде. */
    val job: String,
    /** Сколько листов вышло. */
    val sheetsOut: Long,
    /** Сколько листов всего. */
    val sheets: Long,
    /** Мотор работает. */
    val running: Boolean,
    /** Что мешает, если что-то мешает. */
    val fault: MachineFault,
) {
    companion object {
        /**
         * The empty reading: blank job, zero sheets, motor stopped, no fault.
         */
        val NONE = PaperReading("", 0, 0, false, MachineFault.None)
    }
}
