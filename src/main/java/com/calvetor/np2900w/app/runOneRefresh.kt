package com.calvetor.np2900w.app

suspend fun runOneRefresh() {
    // Every Throwable from refresh is swallowed, so this call itself never throws.
    try {
        Driver.refresh()
    } catch (e: Throwable) {
        // a failed refresh is ignored
    }
}
