package com.calvetor.np2900w.core

/**
 * The firmware offer rules, as pure functions: what the newest release means for a printer, and
 * what the Printer tab's firmware line shows.
 */
object FwOffer {
    /**
     * The offer of [manifest] to the printer [board]. [rolledBack] is the version the printer went
     * back from, if it did; [emptyReload] says the printer's channel has nothing published.
     */
    fun decide(manifest: FwManifest?, board: BoardInfo?, rolledBack: String?, emptyReload: Boolean): FwOfferKind {
        // A board read through the relay is not updated from here.
        if (board == null || board.viaRemote) return FwOfferKind.Unknown
        if (manifest == null) return if (emptyReload) FwOfferKind.UpToDate else FwOfferKind.Unknown
        val newer = FwVersion.compare(manifest.version, board.firmware) ?: return FwOfferKind.Unknown
        if (newer <= 0) return FwOfferKind.UpToDate
        if (board.cableOnly) return FwOfferKind.CableOnly
        if (rolledBack == manifest.version) return FwOfferKind.CableOnce
        return FwOfferKind.Network
    }

    /** Whether [offer] offers a release at all. */
    fun offered(offer: FwOfferKind): Boolean =
        offer == FwOfferKind.Network || offer == FwOfferKind.CableOnce || offer == FwOfferKind.CableOnly

    /** The state signature a failure is remembered at: printer, its firmware and the offer. */
    fun signature(serial: String, firmware: String, offer: FwOfferKind): String =
        serial.uppercase() + "|" + firmware + "|" + offer.name

    /**
     * Whether a shown failure goes: on a successful manual check, or once the state signature
     * moved on from the one the failure was seen at.
     */
    fun clearFailure(failed: Boolean, manual: Boolean, failSig: String, sigNow: String): Boolean =
        failed && (manual || failSig != sigNow)

    /** The firmware line's kind, the first that holds in this order. */
    fun kind(
        running: Boolean,
        remoteUpdating: Boolean,
        checking: Boolean,
        done: Boolean,
        failed: Boolean,
        offered: Boolean,
        hasRelease: Boolean,
        upToDate: Boolean,
    ): FwLineKind = when {
        running -> FwLineKind.Progress
        remoteUpdating -> FwLineKind.OtherUpdating
        done -> FwLineKind.Done
        failed -> FwLineKind.Failed
        offered && hasRelease -> FwLineKind.Offered
        checking -> FwLineKind.CheckingRelease
        upToDate -> FwLineKind.UpToDate
        else -> FwLineKind.Version
    }

    /** A failed check is told on the lines that show a version. */
    fun checkFailedApplies(line: FwLineKind): Boolean =
        line == FwLineKind.Offered || line == FwLineKind.UpToDate || line == FwLineKind.Version

    /** The manual check shows for a known printer that nobody is updating. */
    fun refreshVisible(info: BoardInfo?, ui: FwUi): Boolean =
        info != null && !info.updating && !ui.running
}
