package com.calvetor.np2900w.core

/**
 * What happened to one job, in terms the user can act on.
 */
enum class JobOutcome {
    Printed,
    PartiallyPrinted,
    Refused,
    Busy,
    Failed,
    Unreachable,
    Canceled,
}
