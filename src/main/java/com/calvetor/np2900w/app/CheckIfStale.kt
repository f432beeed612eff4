package com.calvetor.np2900w.app

/** Checks for a release without nagging. */
private suspend fun checkIfStale() = FwManager.check(nag = false)
