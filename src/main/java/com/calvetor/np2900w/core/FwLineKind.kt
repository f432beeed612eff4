package com.calvetor.np2900w.core

/** What the Printer tab's firmware line shows; see [FwOffer.kind]. */
enum class FwLineKind {
    /** This app's update is under way. */
    Progress,

    /** The printer reports an update that this app did not start. */
    OtherUpdating,

    /** The update finished. */
    Done,

    /** The update failed. */
    Failed,

    /** A newer release is offered. */
    Offered,

    /** The printer is up to date. */
    UpToDate,

    /** Looking for a new release. */
    CheckingRelease,

    /** Just the version. */
    Version,
}
