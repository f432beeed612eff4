package com.calvetor.np2900w.core

/** What a [Notice] tells of. */
enum class NoticeKind {
    /** The job printed, wholly or, with [Notice.partial], in part. */
    Printed,

    /** The job did not print. */
    Failed,

    /** The printer needs a hand (jam, cover, paper, toner, service) for the job. */
    NeedsHand,
}
