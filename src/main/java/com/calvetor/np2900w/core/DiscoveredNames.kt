package com.calvetor.np2900w.core

/**
 * The serial numbers of the printers that answered during discovery.
 *
 * While only one printer has been seen, each answer stands for itself alone;
 * once a second one appears, every serial seen so far is reported.
 */
class DiscoveredNames {
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun found(serial: String): List<String> {
        val fresh = seen.add(serial)
        // Seeing A then B returns [A, B]; A seen again returns just [A].
        return if (fresh && seen.size >= 2) seen.toList() else listOf(serial)
    }

    val many: Boolean get() = synchronized(this) { seen.size > 1 }
}
