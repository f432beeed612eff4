package com.calvetor.np2900w.core

internal class PrintJobPrint8Encode(
    private val job: PrintJob,
    private val encoder: PageEncoder,
    private val doc: PageSource,
) {
    suspend fun run(): NplPage {
        // Always requests page index 0 with the v32 flag off.
        return job.encodeOn(encoder, doc, 0, false)
    }
}
