package com.calvetor.np2900w.core

/** What the newest release means for one printer; see [FwOffer.decide]. */
enum class FwOfferKind {
    /** Not known: no board, no release known, or versions that do not compare. */
    Unknown,

    /** The printer runs this release or a newer one. */
    UpToDate,

    /** Newer, and the app can put it on the printer over the network. */
    Network,

    /** Newer, but the printer went back from it once: this release goes on by cable. */
    CableOnce,

    /** Newer, and the printer updates only by cable. */
    CableOnly,
}
