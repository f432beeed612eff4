/*
 * Turns a board snapshot into one status for display: a severity, a string resource key, a
 * print-allowed flag, the decoded fault and job phase, and an optional number. The from function
 * checks conditions in a fixed priority. A firmware upload hides any fault, a fault hides the tray
 * request, and the tray request hides the job phase. The fixed states offline and afterUpdate
 * cover cases that no snapshot describes.
 */
package com.calvetor.np2900w.core

/**
 * Коротко, что машина говорит сейчас: одной фразой и одним цветом. Фраза берётся из ресурса
 * по [key].
 *
 * Считается из [BoardInfo]: заливка прошивки, авария, просьба про лоток или шаг печати.
 */
data class MachineState(
    /** Тяжесть состояния. */
    val severity: Severity,
    /** Имя строки состояния. */
    val key: String,
    /** Можно кидать заказ. */
    val canPrint: Boolean,
    /** Что мешает, если что-то мешает. */
    val fault: MachineFault,
    /** В каком шаге печати. */
    val phase: BoardJobPhase,
    /** Доп. цифра к строке (процент заливки), иначе null. */
    val arg: Int? = null,
) {
    companion object {
        /**
         * Key used while updating is set, with otaPercent carried in arg; OTA_RESTART_KEY holds
         * the same string as the key of afterUpdate.
         */
        const val OTA_KEY = "state.ota"
        const val OTA_RESTART_KEY = "state.otarestart"

        /** Связи с принтером нет. */
        val offline = MachineState(Severity.Error, "state.offline", canPrint = false,
            MachineFault.None, BoardJobPhase.Idle)

        /** Модуль только что вернулся из перепрошивки — пока печатать нельзя. */
        val afterUpdate = MachineState(Severity.Busy, "state.otarestart", canPrint = false,
            MachineFault.None, BoardJobPhase.Idle)

        /**
         * Состояние из снимка доски: сначала заливка прошивки, потом аварии принтера, потом
         * просьба про лоток и уже дальше сам шаг печати.
         */
        fun from(b: BoardInfo): MachineState {
            // Both raw board codes are decoded up front, so every returned state carries them, the
            // upload and tray cases included.
            val fault = MachineFault.of(b.machineFault)
            val phase = BoardJobPhase.of(b.jobPhase)
            // Checked first, so canPrint is false whatever fault or phase the board reports; only
            // this branch fills arg.
            if (b.updating) return MachineState(Severity.Busy, OTA_KEY, canPrint = false, fault, phase, b.otaPercent)
            // Door, Jam, Paper and Toner ask for action (Attention), NoPath, Service and NoModel
            // are Error, and Resuming and Warmup are only Info; none allows printing.
            return when (fault) {
                MachineFault.Door -> MachineState(Severity.Attention, "state.door", false, fault, phase)
                MachineFault.Jam -> MachineState(Severity.Attention, "state.jam", false, fault, phase)
                MachineFault.Paper -> MachineState(Severity.Attention, "state.paper", false, fault, phase)
                MachineFault.Toner -> MachineState(Severity.Attention, "state.toner", false, fault, phase)
                MachineFault.NoPath -> MachineState(Severity.Error, "state.nopath", false, fault, phase)
                MachineFault.Service -> MachineState(Severity.Error, "state.service", false, fault, phase)
                MachineFault.NoModel -> MachineState(Severity.Error, "state.nomodel", false, fault, phase)
                MachineFault.Resuming -> MachineState(Severity.Info, "state.resuming", false, fault, phase)
                MachineFault.Warmup -> MachineState(Severity.Info, "state.warmup", false, fault, phase)
                // Tray request and job phase are looked at only when no fault is reported.
                MachineFault.None -> when {
                    // Просьба про лоток важнее шага печати.
                    b.trayGate -> MachineState(Severity.Attention, "state.tray", false, fault, phase)
                    else -> when (phase) {
                        BoardJobPhase.Printing -> MachineState(Severity.Busy, "state.printing", false, fault, phase)
                        BoardJobPhase.Receiving -> MachineState(Severity.Busy, "state.receiving", false, fault, phase)
                        BoardJobPhase.Waiting -> MachineState(Severity.Busy, "state.waiting", false, fault, phase)
                        BoardJobPhase.Held -> MachineState(Severity.Attention, "state.held", false, fault, phase)
                        BoardJobPhase.Flip -> MachineState(Severity.Attention, "state.flip", false, fault, phase)
                        BoardJobPhase.NotReady -> MachineState(Severity.Info, "state.notready", false, fault, phase)
                        // The only path that gives canPrint true: for example updating false,
                        // fault None, trayGate false and phase Idle give Ok with "state.ready".
                        BoardJobPhase.Idle -> MachineState(Severity.Ok, "state.ready", true, fault, phase)
                    }
                }
            }
        }
    }
}
