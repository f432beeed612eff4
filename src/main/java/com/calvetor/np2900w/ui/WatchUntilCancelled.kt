/*
 * Keeps a directory watch open until the calling coroutine is cancelled, then closes it in
 * finally.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.app.Driver
import kotlinx.coroutines.awaitCancellation

suspend fun watchUntilCancelled() {
    val watch = Driver.directory.watch()
    try {
        awaitCancellation()
    } finally {
        watch.close()
    }
}
