package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.JobRunner

/**
 * Cancels the runner; any exception thrown by cancel reaches the caller.
 */
internal suspend fun cancelRunner(runner: JobRunner) {
    runner.cancel()
}
