/*
 * Suspends the caller until the shared Driver's refresh call returns.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.app.Driver

suspend fun refreshDriver() {
    Driver.refresh()
}
