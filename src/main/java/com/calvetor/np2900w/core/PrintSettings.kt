package com.calvetor.np2900w.core

/**
 * Параметры печати: размещение, белая точка, поля, ожидание принтера, плотность и дуплекс.
 */
data class PrintSettings(
    val placement: PlacementSettings = PlacementSettings(),
    val whitePoint: Int = 0xF7,
    val fullBleedFit: Boolean = true,
    val fullBleedMarginMm: Double = 5.0,
    val waitForPrinterMinutes: Int = 10,
    val darkness: Int = 0,
    val duplex: Boolean = false,
)
