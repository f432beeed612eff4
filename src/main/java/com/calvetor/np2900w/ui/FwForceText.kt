/*
 * Maps firmware pipeline state and printer state into FwForceLook. The branches are checked in
 * order: a running pipeline, then another update on the printer, then waiting, then a failure
 * recorded for this serial, and otherwise an idle card.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.FwPhase
import com.calvetor.np2900w.core.FwUi

/**
 * Builds the force-update card from the firmware pipeline and printer state.
 */
object FwForceText {
    fun look(fw: FwUi, serial: String, name: String, current: String, newest: String,
             printerUpdating: Boolean, waiting: Boolean, errorText: () -> String): FwForceLook = when {
        fw.running -> {
            // Only downloading and uploading report fw.pct; the other running phases report -1.
            val bytes = fw.phase == FwPhase.Downloading || fw.phase == FwPhase.Uploading
            FwForceLook(name, current, newest, when (fw.phase) {
                FwPhase.Downloading -> L10n.f("fw.downloading", fw.pct)
                FwPhase.Uploading -> L10n.f("fw.uploading", fw.pct)
                FwPhase.Verifying -> L10n.t("fw.verifying")
                FwPhase.Checking -> L10n.t("fw.checking")
                else -> L10n.t("fw.restarting")
            }, false, false, if (bytes) fw.pct else -1)
        }
        printerUpdating -> FwForceLook(name, current, newest, L10n.t("fw.force.other"), false, false, null)
        waiting -> FwForceLook(name, current, newest, L10n.t("fw.force.waiting"), false, false, null)
        // errorText is called only in this branch, and this branch and the idle one are the only
        // ones that show the button.
        fw.statusFor(serial) == FwPhase.Failed -> FwForceLook(name, current, newest, errorText(), true, true, null)
        else -> FwForceLook(name, current, newest, null, false, true, null)
    }
}
