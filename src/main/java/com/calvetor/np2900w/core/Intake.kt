package com.calvetor.np2900w.core

import java.util.concurrent.atomic.AtomicInteger

/**
 * A counted pause gate. Nested pauses stack and each resume takes one back, so the gate
 * reopens exactly when the LAST holder lets go.
 */
class Intake {
    /** Holders keeping it shut right now; starts open.
    *  The decrement saturates at zero, so an extra resume can never drive the count
    *  negative and leave the gate one pause short of holding. */
    private val pauses = AtomicInteger(0)

    fun pause() { pauses.incrementAndGet() }
    fun resume() { pauses.updateAndGet { if (it > 0) it - 1 else 0 } }

    val open: Boolean get() = pauses.get() == 0
}
