package com.calvetor.np2900w.core

/**
 * The notices behind the Bell panel, newest first, kept while the app runs.
 *
 * [onJobs] raises a notice each time one of this phone's jobs prints, fails or stops for a
 * hand; jobs already there at the first call raise none. A failed job's notice is resolved once
 * the job runs again; a needs-a-hand notice once the job prints or [onBoard] sees its printer
 * without the fault. [nameOf] names a printer by its serial.
 */
class NoticeCenter(private val nameOf: (String) -> String) {
    private val lock = Any()
    private val list = ArrayList<Notice>()
    private var nextId = 1L
    /** Per job id, what it last showed, so each change raises one notice. */
    private val last = HashMap<String, String>()
    private var primed = false

    /** Called after every change. */
    @Volatile var changed: (() -> Unit)? = null

    /** Whether the user is looking at the printer with this serial: its notices come in seen. */
    @Volatile var watching: (String) -> Boolean = { false }

    fun all(): List<Notice> = synchronized(lock) { list.toList() }

    /** Notices not yet seen: the Bell's count. */
    fun unseen(): Int = synchronized(lock) { list.count { !it.seen } }

    fun markAllSeen() = edit { list.replaceAll { it.copy(seen = true) }; true }

    fun markAllRead() = edit { list.replaceAll { it.copy(seen = true, read = true) }; true }

    fun markRead(id: Long) = edit { list.replaceAll { if (it.id == id) it.copy(seen = true, read = true) else it }; true }

    fun remove(id: Long) = edit { list.removeAll { it.id == id } }

    /** Drops every notice that no longer waits on anything; open ones stay. */
    fun clear() = edit { list.removeAll { it.state != NoticeState.Open } }

    /** Looks at the jobs as they are now. */
    fun onJobs(jobs: List<JobRecord>) {
        val now = System.currentTimeMillis()
        edit {
            var any = false
            for (r in jobs) {
                // Imported jobs were not sent from here.
                if (r.remote) continue
                val what = showing(r)
                val was = last.put(r.id, what)
                if (!primed || was == what) continue
                // The job moved on: a failure it showed is over, and all of it once it printed.
                any = resolve(now) { n ->
                    n.jobId == r.id && (n.kind == NoticeKind.Failed || r.state == JobState.Printed)
                } || any
                val serial = r.printerSerial.uppercase()
                val n = when {
                    r.state == JobState.Printed ->
                        notice(now, NoticeKind.Printed, r, serial, "job.printed", NoticeState.None)
                    r.state == JobState.Failed && r.pagesPrinted > 0 ->
                        notice(now, NoticeKind.Printed, r, serial, r.messageKey, NoticeState.None, partial = true)
                    r.state == JobState.Failed ->
                        notice(now, NoticeKind.Failed, r, serial, r.messageKey.ifEmpty { "job.failed" }, NoticeState.Open)
                    // One open notice per printer and trouble, however many jobs wait on it.
                    needsHand(r.stateKey) && list.none {
                        it.state == NoticeState.Open && it.kind == NoticeKind.NeedsHand &&
                            it.serial == serial && it.key == r.stateKey
                    } -> notice(now, NoticeKind.NeedsHand, r, serial, r.stateKey, NoticeState.Open)
                    else -> null
                }
                if (n != null) { list.add(0, n); any = true }
            }
            primed = true
            // Jobs that are gone are forgotten.
            last.keys.retainAll(jobs.map { it.id }.toSet())
            any
        }
    }

    /** A sighting of a printer: without a fault that needs a hand, its needs-a-hand notices are resolved. */
    fun onBoard(b: BoardInfo) {
        if (MachineFault.of(b.machineFault) in HAND_FAULTS) return
        val now = System.currentTimeMillis()
        edit { resolve(now) { it.kind == NoticeKind.NeedsHand && it.serial.equals(b.serial, true) } }
    }

    /** What a job shows that a notice is about; empty for nothing. */
    private fun showing(r: JobRecord): String = when {
        r.state == JobState.Printed -> "printed"
        r.state == JobState.Failed -> "failed"
        needsHand(r.stateKey) -> r.stateKey
        else -> ""
    }

    private fun notice(
        now: Long, kind: NoticeKind, r: JobRecord, serial: String, key: String,
        state: NoticeState, partial: Boolean = false,
    ): Notice {
        val seen = watching(serial)
        return Notice(nextId++, now, kind, r.id, r.name, serial, nameOf(serial), key, partial, seen, false, state)
    }

    /** Resolves the open notices [which] picks; true when there were any. Under [lock]. */
    private fun resolve(now: Long, which: (Notice) -> Boolean): Boolean {
        var any = false
        list.replaceAll {
            if (it.state == NoticeState.Open && which(it)) {
                any = true
                it.copy(state = NoticeState.Resolved, resolvedAt = now)
            } else it
        }
        return any
    }

    /** Runs [block] under the lock; [changed] runs after it, outside, when it says something changed. */
    private fun edit(block: () -> Boolean) {
        val did = synchronized(lock) { block() }
        if (did) changed?.invoke()
    }

    companion object {
        private val HAND_KEYS = setOf("state.service", "state.jam", "state.door", "state.toner", "state.paper")
        private val HAND_FAULTS = setOf(
            MachineFault.Service, MachineFault.Jam, MachineFault.Door, MachineFault.Toner, MachineFault.Paper,
        )

        /** Whether a job's state key asks for a human hand at the printer. */
        fun needsHand(stateKey: String): Boolean = stateKey in HAND_KEYS
    }
}
