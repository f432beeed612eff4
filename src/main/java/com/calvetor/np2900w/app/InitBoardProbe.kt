package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.BoardProbe

/**
 * Probes one serial with a limit of 2_000; the result may be null.
 */
private suspend fun probeBoard(serial: String): BoardInfo? = BoardProbe.probe(serial, 2_000)
