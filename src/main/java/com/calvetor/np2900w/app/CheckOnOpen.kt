package com.calvetor.np2900w.app

/** Checks for a release silently. */
private suspend fun checkOnOpen() = FwManager.check(nag = false)
