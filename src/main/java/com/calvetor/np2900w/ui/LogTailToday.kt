/*
 * Reads the driver log file on the IO dispatcher and returns today's LogTail lines; a null day or
 * any thrown error gives an empty list.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.LogTail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logTailToday(today: String?): List<String> = withContext(Dispatchers.IO) {
    runCatching { LogTail.today(Driver.logFile.readLines(), today!!) }.getOrDefault(emptyList())
}
