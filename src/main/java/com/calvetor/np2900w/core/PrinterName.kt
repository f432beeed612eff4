package com.calvetor.np2900w.core

/**
 * Printer display names derived from the mDNS hostname (`NP2900W-XXXX.local`).
 */
object PrinterName {
    /** The host without `.local`, upper-cased. */
    fun nick(host: String): String {
        // For example "np2900w-1a2b.local" gives "NP2900W-1A2B"; ".LOCAL" in capitals is not
        // stripped.
        return host.removeSuffix(".local").uppercase()
    }

    /**
     * The part of the host after `NP2900W-`, if it is 1–8 hex digits; else empty.
     */
    fun suffix(host: String): String {
        val base = host.removeSuffix(".local").uppercase()
        // Without "NP2900W-" this yields "", so the host has no suffix.
        val seg = base.substringAfter("NP2900W-", "")
        if (seg.isEmpty() || seg.length > 8) return ""
        return if (seg.all { it in '0'..'9' || it in 'A'..'F' }) seg else ""
    }

    /** The name of the printer's Wi-Fi connection. */
    const val WIFI = "MTC NP2900W - WIFI"

    /**
     * [WIFI], followed by the host suffix when [disambiguate] is set and the host
     * has one.
     */
    fun wifi(host: String, disambiguate: Boolean): String {
        val suffix = suffix(host)
        // For example host "NP2900W-1A2B.local" with disambiguate gives "MTC NP2900W - WIFI
        // (1A2B)".
        return if (disambiguate && suffix.isNotEmpty()) "$WIFI ($suffix)" else WIFI
    }

    /** The name of the cloud printer, followed by [name] when it isn't empty. */
    fun cloud(name: String): String {
        if (name.isEmpty()) return "MTC NP2900W - MTC Cloud"
        return "MTC NP2900W - MTC Cloud ($name)"
    }
}
