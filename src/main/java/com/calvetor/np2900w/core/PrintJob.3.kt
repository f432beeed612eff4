/*
 * Tracks a job's hold and sent count, turns hold codes and board faults into plain sentences and
 * strings keys, and after the last byte polls the status until the final sheet leaves. With
 * sheetOutTimeoutMs left at zero the deadline equals the start time, so the wait ends at once.
 */
package com.calvetor.np2900w.core

import java.io.IOException
import kotlinx.coroutines.delay

class PrintJob {
    /**
     * Volatile so a write from one thread is seen by readers on another.
     */
    @Volatile
    private var hold: String? = null

    @Volatile
    private var sent: Int = 0

    private var sheetOutTimeoutMs: Long = 0L
    private var sheetOutPollMs: Long = 0L

    /** After a job's last byte is sent, waits for the final sheet to leave the printer.
     *  While the engine reports 0x4541 the job is still printing and progress is reported;
     *  any other status, a failed or unreadable status read, or the timeout ends the wait. */
    private suspend fun waitForSheetOut(client: NplClient, pages: Int) {
        // Milliseconds from the monotonic nanoTime clock, so wall-clock changes do not stretch or
        // cut the wait; a 30000 timeout ends polling 30 s after entry.
        val deadline = now() + sheetOutTimeoutMs
        while (now() < deadline) {
            val info = try {
                BoardInfo.parse(client.status())
            } catch (e: IOException) {
                return
            } catch (e: IllegalArgumentException) {
                return
            }
            if (info.engineStatus != 0x4541) return
            report("printing", sent, pages)
            // With a poll of zero, status reads run back to back until the deadline.
            delay(sheetOutPollMs)
        }
    }

    private enum class Between {
        Backs,
        Again,
        Over,
        Lost,
    }

    companion object {
        /** The hold code as one plain sentence for the person at the printer. */
        fun holdSentence(hold: Int): String = when (hold) {
            // Codes 1 and 6 share one sentence, as holdKey maps both to state.warmup.
            1, 6 -> "The printer is getting ready"
            2 -> "Out of paper - load paper, then press the key on the printer"
            3 -> "Paper jam - clear it and close the cover"
            4 -> "The cover is open"
            5 -> "The toner cartridge is missing"
            else -> "The printer is holding this job - check the printer"
        }

        /** The strings key for a hold code, or null when it has none. */
        fun holdKey(hold: Int): String? = when (hold) {
            1, 6 -> "state.warmup"
            2 -> "state.paper"
            3 -> "state.jam"
            4 -> "state.door"
            5 -> "state.toner"
            else -> null
        }

        /** The strings key of [info]'s fault when it needs a hand at the printer, or null
         *  otherwise. */
        fun needsHandKey(info: BoardInfo): String? {
            val state = MachineState.from(info)
            // Service counts as needing a hand even though no hold code maps to it; any other
            // fault gives null.
            return when (state.fault) {
                MachineFault.Service,
                MachineFault.Jam, MachineFault.Door, MachineFault.Toner,
                MachineFault.Paper -> state.key
                else -> null
            }
        }

        /** The cancel message, with how many sheets had already come out. */
        fun canceledText(printed: Int): String =
            if (printed > 0) "canceled; $printed sheet(s) had already come out" else "canceled"

        /**
         * Integer division truncates, so the result lags nanoTime by under one millisecond.
         */
        private fun now(): Long = System.nanoTime() / 1_000_000
    }
}
