package com.calvetor.np2900w.core

/** A printer we connect to from the home screen. */
data class KnownPrinter(
    /** The printer's address. */
    val ip: String = "",
    /** The printer's hostname; "" is an empty card, not a name. */
    val host: String = "",
    /** A custom display name; blank falls back to the hostname's printer part in [displayName]. */
    val name: String = "",
) {
    /** The label a card shows: the custom name, else the hostname's printer part, else
     *  [serial] for a card with no hostname. */
    fun displayName(serial: String): String =
        name.ifEmpty { BoardInfo.shortHost(host).ifEmpty { serial } }
}
