package com.calvetor.np2900w.core

/**
 * What holds the printer, decoded from the board's fault code.
 */
enum class MachineFault(val code: Long) {
    None(0), Service(1), NoPath(2), Jam(3), Door(4), Toner(5), Paper(6),
    Resuming(7), Warmup(8),
    NoModel(9);

    companion object {
        /** The fault for [code]; an unknown code reads as [None]. */
        fun of(code: Long) = entries.firstOrNull { it.code == code } ?: None
    }
}
