package com.calvetor.np2900w.core

/**
 * The printer's verdict on a connection, by its numeric code.
 */
enum class RemoteVerdict(val code: Int) {
    Ok(0x00),
    Joined(0x01),
    Expired(0x02),
    Unknown(0x03),
    BadInvite(0x04),
    Full(0x05),
    Blocked(0x06),
    Off(0x07),
    NoTime(0x08),
    ;

    companion object {
        /** By [code]; [Unknown] for a code that has no verdict. */
        fun of(code: Int): RemoteVerdict = entries.firstOrNull { it.code == code } ?: Unknown

        /** By [name], for when they arrive as text. */
        fun named(s: String): RemoteVerdict? = entries.firstOrNull { it.name == s }
    }
}
