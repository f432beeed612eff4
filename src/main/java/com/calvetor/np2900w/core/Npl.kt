package com.calvetor.np2900w.core

/** Monotonic milliseconds. */
internal fun nowMs(): Long = System.nanoTime() / 1_000_000L
