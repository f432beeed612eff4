package com.calvetor.np2900w.core

import java.text.Collator

/**
 * Bin the loaded jobs by printer for the dropdown panel: the per-printer groups, their sort, each
 * group's one-line header, and the launcher badge.  Every input arrives as a parameter.
 */
object JobGroups {
    /**
     * A job is listed while it is still active, or when it failed.  Other finished jobs (printed,
     * cancelled) are left out of the panel.
     */
    fun listed(j: JobRecord): Boolean = !j.isTerminal || j.state == JobState.Failed

    /**
     * Bin [jobs] by printer serial.  The group of the [viewed] printer sorts first, the rest sort by
     * display name (via [nameOf]) and then by serial.
     *
     * A job without a valid 12-character serial lands in the viewed printer's group.
     */
    fun build(
        jobs: List<JobRecord>,
        viewed: String,
        nameOf: (String) -> String,
    ): List<JobGroup> {
        // Uppercased so the bin key compares equal to the uppercased serials, which the viewed
        // check below relies on.
        val v = viewed.uppercase()
        val bins = LinkedHashMap<String, MutableList<JobRecord>>()
        for (j in jobs) {
            if (!listed(j)) continue
            // A serial of any other length, empty included, goes to the viewed bin; uppercasing
            // merges serials differing only in case.
            val key = if (j.printerSerial.length == 12) j.printerSerial.uppercase() else v
            bins.getOrPut(key) { mutableListOf() }.add(j)
        }
        // Secondary strength ignores case but keeps accents, so "abc" and "ABC" tie and fall
        // through to the serial.
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        return bins.map { (serial, list) -> group(serial, serial == v, list) }
            .sortedWith(Comparator { a, b ->
                if (a.viewed != b.viewed) return@Comparator if (a.viewed) -1 else 1
                val byName = collator.compare(nameOf(a.serial), nameOf(b.serial))
                // The serial tie-break keeps the order fixed when two printers share a display
                // name.
                if (byName != 0) byName else a.serial.compareTo(b.serial)
            })
    }

    private fun group(serial: String, viewed: Boolean, jobs: List<JobRecord>): JobGroup {
        val active =
            jobs.filter { !it.isTerminal }
                .sortedWith(compareBy({ if (it.state == JobState.Queued) 1 else 0 }, { it.created }))
        // Failed jobs come newest first, using the creation time when no finish time is set.
        val history = jobs.filter { it.state == JobState.Failed }.sortedByDescending { it.finished ?: it.created }
        // Only active jobs drive the header, so a group holding only failed jobs is Quiet.
        val (line, health) = header(active)
        return JobGroup(serial, viewed, active + history, line, health)
    }

    /**
     * The group's one-line summary, by priority: a state that needs a human hand first, then offline,
     * then busy (warming up or printing), then waiting in line, else quiet.
     */
    private fun header(active: List<JobRecord>): Pair<String, GroupHealth> {
        // The first key in handFirst order wins, whichever job carries it.
        for (k in handFirst) {
            if (active.any { it.stateKey == k }) return k to GroupHealth.Hand
        }
        // Offline outranks busy even when another job is printing.
        if (active.any { it.messageKey == "job.waitprinter" }) return "state.offline" to GroupHealth.Offline
        if (active.any {
                it.state == JobState.Printing || it.state == JobState.Sending ||
                    it.state == JobState.Held
            }
        ) {
            // Warm-up is reported only while some job is printing, sending or held.
            return (if (active.any { it.stateKey == "state.warmup" }) "state.warmup" else "state.printing") to GroupHealth.Busy
        }
        if (active.any { it.messageKey == "job.inline" }) return "state.waiting" to GroupHealth.Busy
        // An empty line means no header text.
        return "" to GroupHealth.Quiet
    }

    /** States a human has to look at, in the order they are reported. */
    private val handFirst =
        listOf("state.service", "state.jam", "state.door", "state.toner", "state.paper")

    /**
     * The launcher badge: (jobs listed across all groups, any red).  Red when a group needs a hand or
     * lists a failed job.
     */
    fun badge(groups: List<JobGroup>): Pair<Int, Boolean> {
        val n = groups.sumOf { it.jobs.size }
        val red =
            groups.any { g -> g.health == GroupHealth.Hand || g.jobs.any { it.state == JobState.Failed } }
        return n to red
    }
}
