package com.calvetor.np2900w.core

/** The print shift the printer keeps, in hundredths of a millimetre: x across, y down. */
data class PrinterCal(val x: Int, val y: Int)
