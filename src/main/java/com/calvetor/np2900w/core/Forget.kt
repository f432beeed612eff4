package com.calvetor.np2900w.core

/**
 * Forgetting a printer: cancels the unfinished jobs sent to the remembered
 * printer and clears everything remembered about it.
 */
object Forget {
    fun apply(mem: PrinterMemory, jobs: List<JobRecord>, cancel: (String) -> Unit) {
        // Read before the fields are cleared below, or no job would match.
        val serial = mem.printerSerial
        for (job in jobs) {
            // Serials match regardless of case; finished jobs are left alone.
            if (!job.isTerminal && job.printerSerial.equals(serial, ignoreCase = true)) {
                cancel(job.id)
            }
        }
        // Every name goes together.
        mem.printerSerial = ""
        mem.printerIp = ""
        mem.printerHost = ""
    }
}
