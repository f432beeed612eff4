package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.BoardInfo

/**
 * Null passes straight through from Driver.resolve when the serial does not resolve.
 */
suspend fun runOneRunner(serial: String): BoardInfo? = Driver.resolve(serial)
