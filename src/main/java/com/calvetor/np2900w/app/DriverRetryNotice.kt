package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobResult

internal fun Driver.notifyFinished(r: JobRecord, result: JobResult) {
    Notifier.finished(r, result)
}
