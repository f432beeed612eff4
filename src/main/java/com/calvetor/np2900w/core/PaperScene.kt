/*
 * Describes paper motion for drawing: feed and out progress, each null when still, plus stuck and
 * empty-tray flags.
 */
package com.calvetor.np2900w.core

/**
 * Что сейчас происходит с бумагой. UI только рисует.
 *
 *  [feed] — ход протяжки листа или null.
 *  [out] — ход выхода листа или null.
 */
data class PaperScene(
    /** Протяжка листа, или null, если лист не тянется. */
    val feed: Double?,
    /** Выход листа, или null, если лист не выходит. */
    val out: Double?,
    /** Лист застрял. */
    val stuck: Boolean,
    /** Лоток пуст. */
    val trayEmpty: Boolean,
) {
    /**
     * True when feed or out is non-null; stuck and trayEmpty do not affect it.
     */
    val moving get() = feed != null || out != null
}
