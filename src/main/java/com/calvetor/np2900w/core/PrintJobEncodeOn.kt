package com.calvetor.np2900w.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PrintJobEncodeOn(
    private val encoder: PageEncoder,
    private val doc: PageSource,
    private val p: Int,
    private val v32: Boolean,
) {
    suspend fun run(scope: CoroutineScope): NplPage {
        val job = scope.coroutineContext[Job]
        // With no Job in the context the check always reports active, so encoding never stops
        // early.
        return encoder.encode(
            doc,
            p,
            v32,
            { job == null || job.isActive },
        )
    }
}
