package com.calvetor.np2900w.app

internal suspend fun cancelWorkDone(work: Driver.Work) {
        // Exceptions from the done callback are caught and dropped, so cancelling never throws.
        runCatching { work.done(Driver.canceledResult(work.rec)) }
    }
