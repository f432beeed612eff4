package com.calvetor.np2900w.core

/** Rounds to the nearest int, ties to even. */
internal fun cround(x: Double): Int = Math.rint(x).toInt()
