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
    val blockedDevices: List<ByteArray>? = null,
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
     * A missing block list counts as not blocked.
     */
    fun isBlocked(fp: ByteArray) = blockedDevices?.any { it.contentEquals(fp) } == true

    /** May this device be offered `unblock` at all: only when the block list was actually read. */
    val canUnblock get() = blockedDevices != null

    companion object {
        /** Seconds since last seen within which a device still counts as connected. */
        const val CONNECTED_WITHIN = 150
    }
}
