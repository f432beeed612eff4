package com.calvetor.np2900w.core

/** The Wi-Fi rows of a printer's spec panel, read off its [BoardInfo]. */
object WifiCard {
    /**
     * What the rows show. [rssi] is null when the board reports no signal; [direct] means the
     * phone reaches the printer on the printer's own network.
     */
    class View(
        val connected: Boolean,
        val direct: Boolean,
        val ssid: String,
        val rssi: Int?,
        val channel: Int,
        val ip: String,
        val host: String,
    )

    /** The rows for [info]; without a board, nothing is connected. */
    fun of(info: BoardInfo?): View {
        if (info == null) return View(false, false, "", null, 0, "", "")
        // A reported signal of 0 dBm means none was reported.
        return View(
            connected = info.viaDirectAp || info.ssid.isNotEmpty() || info.rssi != 0,
            direct = info.viaDirectAp,
            ssid = info.ssid,
            rssi = info.rssi.takeIf { it != 0 },
            channel = info.channel,
            ip = info.ip,
            host = info.host,
        )
    }

    /** Signal bars, 0 to 4: -60 dBm and up gives 4, below -85 gives 0. */
    fun bars(rssi: Int): Int = when {
        rssi >= -60 -> 4
        rssi >= -67 -> 3
        rssi >= -75 -> 2
        rssi >= -85 -> 1
        else -> 0
    }

    /** The string key of the signal's word, by its bars. */
    fun signalKey(rssi: Int): String = when (bars(rssi)) {
        4, 3 -> "signal.good"
        2 -> "signal.fair"
        1 -> "signal.weak"
        else -> "signal.bad"
    }
}
