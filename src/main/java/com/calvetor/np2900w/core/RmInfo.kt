package com.calvetor.np2900w.core

class RmInfo(
    val on: Boolean,
    val link: Int,
    val now: Long,
    val id: String,
    val devices: List<RmDevice>,
    val blocked: Int,
    val log: List<RmLogLine>,
    val joins: Long,
    val lastJoins: List<RmJoin>,
    val health: RmHealth? = null,
    val seen: List<RmSeen>? = null,
    /** Fingerprints the printer still trusts; a listed device missing here is blocked. */
    val trusted: List<ByteArray>? = null,
) {
    /** Whether [fp] is connected: true only for an unblocked device seen within [CONNECTED_WITHIN]
     *  seconds, null when the seen list is absent. */
    fun connected(fp: ByteArray): Boolean? {
        // No seen list: the answer is unknown.
        val seen = this.seen ?: return null
        // Blocking overrides recency: a blocked device reads false even if it was just seen.
        if (isBlocked(fp)) return false
        // The bound is inclusive: a device seen exactly 150 seconds ago still counts.
        return seen.any { it.fp.contentEquals(fp) && it.agoS <= CONNECTED_WITHIN }
    }

    /**
     * Blocked: not on the trusted list. A missing trusted list counts as not blocked.
     */
    fun isBlocked(fp: ByteArray) = trusted?.none { it.contentEquals(fp) } == true

    /** May this device be offered `unblock` at all: only when the trusted list was actually read. */
    val canUnblock get() = trusted != null

    companion object {
        /** Reads an RM_INFO payload; see [NplClient.parseRmInfo]. */
        fun parse(p: ByteArray): RmInfo = NplClient.parseRmInfo(p)

        /** Seconds since last seen within which a device still counts as connected. */
        const val CONNECTED_WITHIN = 150
    }
}
