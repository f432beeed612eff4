package com.calvetor.np2900w.core

/**
 * Decides, as a pure function, whether a newer app version blocks the
 * app, waits, or is given up on after too many failed attempts.
 */
object AppUpdateRules {

    /**
     * Order matters. Equal or older codes never block. Once failures reach MAX_FAILURES, the
     * result is GaveUp even while busy or offline. Example: current 41, newest 42, failures 2,
     * online and idle gives Block. The same inputs with failures 3 give GaveUp.
     */
    fun gate(
        current: Long,
        newest: Long?,
        failures: Int,
        busy: Boolean,
        online: Boolean,
    ): UpdateGate {
        if (newest == null || newest <= current) return UpdateGate.None
        if (failures >= MAX_FAILURES) return UpdateGate.GaveUp
        if (busy || !online) return UpdateGate.Wait
        return UpdateGate.Block
    }

    /**
     * The third recorded failure is the one that gives up.
     */
    const val MAX_FAILURES = 3
}
