package com.calvetor.np2900w.app

import android.content.Context
import com.calvetor.np2900w.core.PlacementSettings
import com.calvetor.np2900w.core.PrintSettings
import com.calvetor.np2900w.core.PrinterMemory
import java.security.SecureRandom

/**
 * The app's kept settings, in its preferences: the saved printer (serial, address and host; the
 * saved address is also what points the app at a printer on this machine), the known printers,
 * the firmware hold, the print settings, the queue source and the app's own choices.
 */
class Settings(ctx: Context) : PrinterMemory {
    private val prefs = ctx.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun str(key: String) = prefs.getString(key, "") ?: ""
    private fun putStr(key: String, v: String) = prefs.edit().putString(key, v).apply()
    private fun flag(key: String, def: Boolean) = prefs.getBoolean(key, def)
    private fun putFlag(key: String, v: Boolean) = prefs.edit().putBoolean(key, v).apply()
    private fun num(key: String, def: Int) = prefs.getInt(key, def)
    private fun putNum(key: String, v: Int) = prefs.edit().putInt(key, v).apply()
    // Millimetres are kept as text, so no precision is lost to a Float.
    private fun mm(key: String, def: Double) = prefs.getString(key, null)?.toDoubleOrNull() ?: def
    private fun putMm(key: String, v: Double) = prefs.edit().putString(key, v.toString()).apply()

    override var printerSerial: String get() = str("printer_serial"); set(v) = putStr("printer_serial", v)
    override var printerIp: String get() = str("printer_ip"); set(v) = putStr("printer_ip", v)
    override var printerHost: String get() = str("printer_host"); set(v) = putStr("printer_host", v)
    val hasPrinter: Boolean get() = printerSerial.isNotEmpty()

    /** The printer book as PrinterBook.encode writes it. */
    var knownPrinters: String get() = str("known_printers"); set(v) = putStr("known_printers", v)

    var fwHeld: String get() = str("fw_held"); set(v) = putStr("fw_held", v)
    var fwArmed: String get() = str("fw_armed"); set(v) = putStr("fw_armed", v)
    var fwNotForced: String get() = str("fw_not_forced"); set(v) = putStr("fw_not_forced", v)
    var fwRolledBack: String get() = str("fw_rolled_back"); set(v) = putStr("fw_rolled_back", v)

    /** The app's language code; empty follows the system. */
    var language: String get() = str("language"); set(v) = putStr("language", v)
    var openOnPrint: Boolean get() = flag("open_on_print", false); set(v) = putFlag("open_on_print", v)
    var notifyOnPrint: Boolean get() = flag("notify_on_print", true); set(v) = putFlag("notify_on_print", v)

    // ---- print settings; each default is PrintSettings' own ----------------

    private val factory = PrintSettings()

    var whitePoint: Int get() = num("white_point", factory.whitePoint); set(v) = putNum("white_point", v)
    var printableLeftMm: Double
        get() = mm("printable_left_mm", factory.placement.printableLeftMm); set(v) = putMm("printable_left_mm", v)
    var printableTopMm: Double
        get() = mm("printable_top_mm", factory.placement.printableTopMm); set(v) = putMm("printable_top_mm", v)
    var shiftXMm: Double get() = mm("shift_x_mm", factory.placement.shiftXMm); set(v) = putMm("shift_x_mm", v)
    var shiftYMm: Double get() = mm("shift_y_mm", factory.placement.shiftYMm); set(v) = putMm("shift_y_mm", v)
    var fullBleedFit: Boolean get() = flag("full_bleed_fit", factory.fullBleedFit); set(v) = putFlag("full_bleed_fit", v)
    var fullBleedMarginMm: Double
        get() = mm("full_bleed_margin_mm", factory.fullBleedMarginMm); set(v) = putMm("full_bleed_margin_mm", v)
    var darkness: Int get() = num("darkness", factory.darkness); set(v) = putNum("darkness", v)

    fun printSettings(): PrintSettings = factory.copy(
        placement = PlacementSettings(printableLeftMm, printableTopMm, shiftYMm, shiftXMm),
        whitePoint = whitePoint,
        fullBleedFit = fullBleedFit,
        fullBleedMarginMm = fullBleedMarginMm,
        darkness = darkness,
    )

    /** Back to the factory print settings. */
    fun resetPrintSettings() {
        prefs.edit().apply {
            listOf("white_point", "printable_left_mm", "printable_top_mm", "shift_x_mm", "shift_y_mm",
                "full_bleed_fit", "full_bleed_margin_mm", "darkness").forEach { remove(it) }
        }.apply()
    }

    /** This phone's source id in the printers' queue reports: made once, never 0, kept. */
    fun ensureQueueSource(): Long {
        val kept = prefs.getLong("queue_source", 0L)
        if (kept != 0L) return kept
        val made = (SecureRandom().nextInt().toLong() and 0xffffffffL).takeIf { it != 0L } ?: 1L
        prefs.edit().putLong("queue_source", made).apply()
        return made
    }
}
