/*
 * Suspends the caller until the shared directory's immediate sweep call returns.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.app.Driver

suspend fun sweepDirectoryNow() {
    Driver.directory.sweepNow()
}
