package com.calvetor.np2900w.core

/**
 * The firmware update folder for a Wi-Fi module capacity: the 4 MB board and
 * the 8 MB board. Which one a printer has is read off its reported version.
 *
 * A manifest sits at a fixed path under the folder, with its signature next to it.
 */
enum class FwChannel(val product: String, val folder: String) {
    WIFI_4M("NP2900W", "np2900w/firmware"),      // below v3
    WIFI_8M("NP2900W-8M", "np2900w/firmware-8m"); // from v3

    /**
     * The trailing slash lets manifestUrl append its path directly.
     */
    val releases: String get() = "https://downloads.vendor.example/$folder/"
    val manifestUrl: String get() = releases + "latest/manifest.json"
    val sigUrl: String get() = manifestUrl + ".sig"

    companion object {
        /** The first major version that runs on the 8 MB board. */
        const val WIFI_8M_MAJOR = 3

        /** Picks the channel from the major version the printer reports; an unreadable version means 4 MB. */
        fun forVersion(printerVersion: String?): FwChannel {
            // An unreadable version gives -1, so it falls to WIFI_4M; "3.1" gives 3 and WIFI_8M,
            // "2.9" gives WIFI_4M.
            val major = FwVersion.parse(printerVersion)?.get(0) ?: -1
            return if (major >= WIFI_8M_MAJOR) WIFI_8M else WIFI_4M
        }
    }
}
