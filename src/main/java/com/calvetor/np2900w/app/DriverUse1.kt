package com.calvetor.np2900w.app

suspend fun driverUse1() {
    // Any failure from the refresh is swallowed, never thrown to the caller.
    runCatching { Driver.refresh(true) }
}
