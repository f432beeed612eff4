package com.calvetor.np2900w.core

import kotlin.math.max

/**
 * One measured probe of a remote printer: the server half, then the printer half.
 */
data class RemoteCheck(
    val at: Long,                 // when it was measured
    val netKind: String,          // kind of network the probe crossed
    val serverOk: Boolean,        // half 1: did the server answer?
    val serverMs: Double?,        // what that trip cost
    val serverHost: String,       // which server answered
    val serverColo: String,       // where that server is
    val serverPaused: Boolean,    // the server check is paused
    val printerOk: Boolean,       // half 2: did the printer answer?
    val printerMs: Double?,       // what the trip to the printer cost
    val printerWhy: Throwable?,   // why the printer did not answer
) {
    /** A path exists if a network kind is known or the server answered. */
    val internet: Boolean get() = netKind.isNotEmpty() || serverOk

    /** The printer's own share of the trip: printer time less server time, never below
     *  zero; null unless both were measured. */
    val hopMs: Double? get() = printerMs?.let { p -> serverMs?.let { max(0.0, p - it) } }

    /**
     * What is broken: "net", "server" or "printer"; null when both halves answered.
     */
    val broken: String? get() =
        if (!serverOk) (if (internet) "server" else "net")
        else if (!printerOk) "printer"
        else null

    /** Down when something is broken, otherwise graded by the printer time. */
    val grade: HealthGrade get() =
        if (broken != null) HealthGrade.Down else RemoteHealth.of(printerMs)
}
