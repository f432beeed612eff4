package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobResult

internal suspend fun notifyCanceled(done: suspend (JobResult) -> Unit, rec: JobRecord) {
        // Exceptions from the caller's callback are dropped, so this never throws.
        runCatching { done(Driver.canceledResult(rec)) }
    }
