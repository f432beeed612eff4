package com.calvetor.np2900w.core

/**
 * The firmware-update error codes. This maps a code to the *key* of the
 * message, not to the message itself.
 */
object FwCodes {
    /**
     * Several codes share one key; any unrecognised code, including an empty one, maps to
     * fw.err.other.
     */
    fun key(code: String): String = when (code) {
        "incomplete" -> "fw.err.connection"
        "updating" -> "fw.err.updating"
        "chip", "size", "image", "model" -> "fw.err.notfw"
        "corrupt" -> "fw.err.corrupt"
        "busy" -> "fw.err.busy"
        "memory" -> "fw.err.memory"
        "flash" -> "fw.err.flash"
        "auth" -> "fw.err.auth"
        "cable" -> "fw.err.cable"
        "older" -> "fw.err.older"
        else -> "fw.err.other"
    }

    fun result(r: NplFwResult): FwResult {
        // Only an unrecognised code is passed through raw, so the user still sees it; an empty one
        // becomes "?".
        val other = key(r.code) == "fw.err.other"
        return FwResult(false, key(r.code),
            if (other) r.code.ifEmpty { "?" } else "", r.message)
    }
}
