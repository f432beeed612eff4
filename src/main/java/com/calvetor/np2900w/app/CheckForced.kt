package com.calvetor.np2900w.app

/** Intentional check for a release, with nagging. */
private suspend fun checkForced() = FwManager.check(nag = true)
