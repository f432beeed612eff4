package com.calvetor.np2900w.core

/** What a newer app version does to the app; see [AppUpdateRules.gate]. */
enum class UpdateGate {
    /** No newer version: nothing in the way. */
    None,

    /** Newer version, but the update waits while printing or offline. */
    Wait,

    /** Newer version: the app is blocked until it is updated. */
    Block,

    /** Too many failed attempts: the update is given up and the app runs on. */
    GaveUp,
}
