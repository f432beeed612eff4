package com.calvetor.np2900w.core

internal class PrintJobPrint10(private val jobLink: NplLink) {
    /**
     * A failure to close comes back as a failed Result instead of being thrown.
     */
    suspend fun run(): Result<Unit> = runCatching { jobLink.close() }
}
