package com.calvetor.np2900w.app

import kotlinx.coroutines.delay

private suspend fun dispatchLane(lane: Driver.Lane) {
        for (work in lane.queue) {
            // True while this work's busy count is given up, so the finally block skips workDone
            // and the count drops only once.
            var counted = false
            try {
                // Wait while this work is still current and intake is closed,
                // paused for its printer, or held for the firmware. While held
                // for the firmware the work gives up its busy count once and
                // takes it back before it runs.
                while (true) {
                    if (Driver.works[work.rec.id] !== work) break
                    val serial = Driver.serialOf(work.rec)
                    val heldForFirmware = Driver.heldForFirmware(serial)
                    if (Driver.intake.open && !Driver.intakePaused(serial) && !heldForFirmware) break
                    if (heldForFirmware && !counted) {
                        counted = true
                        Driver.workDone()
                    }
                    // The conditions are polled every 200 ms rather than awaited.
                    delay(200)
                }
                if (counted) {
                    counted = false
                    Driver.workAdded()
                }
                Driver.runOne(work)
            } finally {
                // Drop the ticket mapping only once the record is terminal or
                // already cancelled and forgotten.
                synchronized(Driver.order) {
                    if (work.rec.isTerminal() || Driver.works[work.rec.id] == null) {
                        Driver.order.remove(work.rec.id)
                    }
                }
                // Each work releases its busy count exactly once, either here or while held for
                // the firmware.
                if (!counted) Driver.workDone()
            }
        }
    }
