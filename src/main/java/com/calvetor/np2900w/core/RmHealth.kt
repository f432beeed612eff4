/*
 * Holds link health figures; the three millisecond timings are nullable, so each may be absent.
 */
package com.calvetor.np2900w.core

class RmHealth(
    val rttMs: Int?,
    val avgMs: Int?,
    val maxMs: Int?,
    val upSince: Long,
    val drops: Int,
    val lastDrop: Long,
    val lastWhy: Int,
    val door: String,
    val colo: String,
)
