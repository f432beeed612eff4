package com.calvetor.np2900w.core

/** Rounds to the nearest int, ties to even. */
internal fun cround(x: Double): Int = Math.rint(x).toInt()

/** [cround] as a call on the value. */
@JvmName("croundOf")
internal fun Double.cround(): Int = cround(this)
