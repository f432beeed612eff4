package com.calvetor.np2900w.core

/**
 * The app's firmware UI state, as one value, changed through [FwUiStore].
 */
data class FwUi(
    val releases: Map<FwChannel, FwManifest> = emptyMap(),
    val empty: Set<FwChannel> = emptySet(),
    val serial: String = "",
    val phase: FwPhase = FwPhase.Idle,
    val pct: Int = 0,
    val errorKey: String = "",
    val errorArg: String = "",
    val direct: Boolean = false,
    val doneVersion: String = "",
    val rolledBack: Map<String, String> = emptyMap(),
    val checking: Boolean = false,
    val checkFailed: Boolean = false,
    /** The state signature this failure was seen at; see [FwUiStore.noteState]. */
    val failSig: String = "",
) {
    /**
     * Only the five in-progress phases count; Idle, Done and Failed free the job slot, so begin
     * can claim it again.
     */
    val running: Boolean
        get() = phase == FwPhase.Downloading || phase == FwPhase.Checking ||
            phase == FwPhase.Uploading || phase == FwPhase.Verifying || phase == FwPhase.Restarting

    /** The phase to show for this printer: the current one while a job runs or
     *  when it is the job's printer, else idle. */
    fun statusFor(serial: String): FwPhase = when {
        // While a job runs, every printer shows its phase. Afterwards only the job's printer,
        // matched ignoring case, keeps seeing Done or Failed.
        running || this.serial.equals(serial, ignoreCase = true) -> phase
        else -> FwPhase.Idle
    }

    /** The version this printer was brought back to by a rollback. */
    fun rolledBackFor(serial: String): String? = rolledBack[serial.uppercase()]

    /** The manifest this printer's line should be offered. */
    fun manifestFor(printerVersion: String?): FwManifest? = releases[FwChannel.forVersion(printerVersion)]

    /** True when this printer's line has no published image. */
    fun emptyFor(printerVersion: String?): Boolean = FwChannel.forVersion(printerVersion) in empty
}
