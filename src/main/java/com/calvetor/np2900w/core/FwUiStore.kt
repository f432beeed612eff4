package com.calvetor.np2900w.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Thread-safe holder of the firmware UI state: every transition is a
 * compare-and-set loop.
 */
class FwUiStore {
    private val _ui = MutableStateFlow(FwUi())
    val ui: StateFlow<FwUi> = _ui

    /** Begin a check; false when one is already running or installing. */
    fun checkStarted(): Boolean {
        // Each loop rereads the state and retries when another thread changed it between read and
        // set.
        while (true) {
            val s = _ui.value
            // A check is refused during an install as well as during another check.
            if (s.checking || s.running) return false
            if (_ui.compareAndSet(s, s.copy(checking = true))) return true
        }
    }

    /** A single-line check result (see the channel-keyed [checkEnded]). */
    fun checkEnded(m: FwManifest?, manual: Boolean) =
        checkEnded(if (m != null) mapOf(m.channel to m) else emptyMap(), m == null, manual)

    /**
     * A check result, merged per channel: [got] maps each queried channel to its
     * manifest, or null when that line has no published image. A failure is
     * flagged when the check was manual or a failure was already flagged.
     */
    fun checkEnded(got: Map<FwChannel, FwManifest?>, failed: Boolean, manual: Boolean) {
        while (true) {
            val s = _ui.value
            var releases = s.releases
            var empty = s.empty
            // Only channels present in got change; others keep their earlier release or empty
            // mark. A null moves a channel from releases to empty, and a manifest does the
            // reverse.
            for ((ch, m) in got) {
                if (m == null) {
                    releases = releases - ch
                    empty = empty + ch
                } else {
                    releases = releases + (ch to m)
                    empty = empty - ch
                }
            }
            // An automatic failed check keeps an existing failure flag but never raises one; any
            // success clears it.
            var next = s.copy(
                releases = releases, empty = empty, checking = false,
                checkFailed = failed && (manual || s.checkFailed),
            )
            // Only a successful manual check may clear a shown failure, and only when clearFailure
            // agrees.
            if (manual && !failed &&
                FwOffer.clearFailure(s.phase == FwPhase.Failed, true, s.failSig, next.failSig)
            ) {
                next = next.copy(phase = FwPhase.Idle, errorKey = "", errorArg = "")
            }
            if (_ui.compareAndSet(s, next)) return
        }
    }

    /**
     * Re-seed rollback marks from [kept], keyed by upper-case serial.
     */
    fun restoreRolledBack(kept: Map<String, String>) {
        while (true) {
            val s = _ui.value
            // Keys differing only by case collapse into one entry, and the last one iterated wins.
            val map = kept.mapKeys { it.key.uppercase() }
            // In-memory entries win; persisted entries fill in what the store missed.
            val next = map + s.rolledBack
            if (_ui.compareAndSet(s, s.copy(rolledBack = next))) return
        }
    }

    /**
     * Claim the single job slot for [serial], atomically: false means an update
     * is already running. Clears the previous result.
     */
    fun begin(serial: String): Boolean {
        while (true) {
            val s = _ui.value
            if (s.running) return false
            // rolledBack, failSig and the release data survive a new job; only the previous result
            // is reset.
            val next = s.copy(
                serial = serial,
                phase = FwPhase.Downloading, pct = 0,
                errorKey = "", errorArg = "", direct = false, doneVersion = "",
            )
            if (_ui.compareAndSet(s, next)) return true
        }
    }

    /** A step of the running job. No-op outside a job, or when nothing changed. */
    fun step(p: FwPhase, pct: Int) {
        while (true) {
            val s = _ui.value
            // After fail or done, running is false, so late progress reports are dropped.
            if (!s.running || s.phase == p && s.pct == pct) return
            // Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0.
            if (_ui.compareAndSet(s, s.copy(phase = p, pct = pct.coerceIn(0, 100)))) return
        }
    }

    /**
     * End of the job back to the offer view.
     */
    fun backToOffer() {
        while (true) {
            val s = _ui.value
            // Unlike step, this applies even when no job is running. It leaves the error fields
            // and doneVersion as they are.
            if (_ui.compareAndSet(s, s.copy(phase = FwPhase.Idle, pct = 0))) return
        }
    }

    /** The job completed with the printer running [version]. */
    fun done(version: String) {
        while (true) {
            val s = _ui.value
            if (_ui.compareAndSet(
                    s, s.copy(phase = FwPhase.Done, pct = 100, doneVersion = version)
                )
            ) return
        }
    }

    /** Record that [serial] was brought back to [version]. */
    fun rolledBack(serial: String, version: String) {
        while (true) {
            val s = _ui.value
            if (_ui.compareAndSet(
                    s,
                    s.copy(
                        rolledBack = s.rolledBack + (serial.uppercase() to version),
                    )
                )
            ) return
        }
    }

    /** The job failed: show [key] with [arg], remembering the state signature [sig]. */
    fun fail(key: String, arg: String, direct: Boolean, sig: String) {
        while (true) {
            val s = _ui.value
            if (_ui.compareAndSet(
                    s,
                    s.copy(
                        phase = FwPhase.Failed, pct = 0,
                        errorKey = key, errorArg = arg, direct = direct, failSig = sig,
                    )
                )
            ) return
        }
    }

    /** Drop a failure once the printer moved on; outside a failure, a no-op. */
    fun noteState(sigNow: String) {
        while (true) {
            val s = _ui.value
            // A failure is never cleared while a new job runs; begin already reset it.
            if (s.running) return
            val next = if (FwOffer.clearFailure(s.phase == FwPhase.Failed, false, s.failSig, sigNow)) {
                s.copy(phase = FwPhase.Idle, errorKey = "", errorArg = "")
            } else return
            if (_ui.compareAndSet(s, next)) return
        }
    }

    companion object {
        /**
         * Classify a failure into a (key, arg) for the screen. A download failure
         * is reported as a download problem; anything else carries the
         * exception's simple class name.
         */
        fun failure(phase: FwPhase, e: Throwable): Pair<String, String> =
            if (phase == FwPhase.Downloading) "fw.err.download" to ""
            else "fw.err.other" to (e.javaClass.simpleName.ifEmpty { "?" })
    }
}
