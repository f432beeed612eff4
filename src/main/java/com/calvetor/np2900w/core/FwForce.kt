package com.calvetor.np2900w.core

/**
 * When a firmware release is required before the printer prints again, and the small texts the
 * settings keep about it: lifted requirements ("SERIAL|version" lines) and rollbacks (serial to
 * version, in the same lines).
 */
object FwForce {
    /**
     * True: required; false: not; null: not decided yet (the file is not fetched yet, or the
     * printer is not in sight). Only a newer release that goes on over the network is required,
     * and only once its file could be fetched; a requirement lifted for the printer and version
     * ([notForced]) stays lifted. An update under way stays required until it ends.
     */
    fun decide(
        hasPrinter: Boolean,
        running: Boolean,
        checkedAny: Boolean,
        manifest: FwManifest?,
        hasBoard: Boolean,
        offer: FwOfferKind,
        notForced: Boolean,
        fileReady: Boolean,
        prefetchFailed: Boolean,
    ): Boolean? {
        if (!hasPrinter || !checkedAny || manifest == null || notForced) return false
        if (running) return true
        if (!hasBoard) return null
        if (offer != FwOfferKind.Network || prefetchFailed) return false
        return if (fileReady) true else null
    }

    /**
     * The serial to hold for [target] on the printer [serialKey]; [held] is the one held now. An
     * undecided target keeps this printer's hold and drops another's.
     */
    fun held(target: Boolean?, serialKey: String, held: String): String = when (target) {
        true -> serialKey
        false -> ""
        null -> if (held == serialKey) held else ""
    }

    /** The keys of a kept text, one a line. */
    fun keysOf(text: String): List<String> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** [keys] with [key], once, case aside. */
    fun remember(keys: List<String>, key: String): List<String> =
        if (keys.any { it.equals(key, true) }) keys else keys + key

    /** A kept "SERIAL|version" text as a map by upper-case serial. */
    fun mapOf(text: String): Map<String, String> =
        keysOf(text).filter { '|' in it }.associate { it.substringBefore('|').uppercase() to it.substringAfter('|') }

    /** The text [mapOf] reads back. */
    fun textOf(map: Map<String, String>): String =
        map.entries.joinToString("\n") { it.key + "|" + it.value }

    /** Whether the printer refused the release itself, so forcing it again is pointless. */
    fun refused(key: String): Boolean =
        key == "fw.err.auth" || key == "fw.err.notfw" || key == "fw.err.older" ||
            key == "fw.err.cable" || key == "fw.err.current"
}
