package com.calvetor.np2900w.ui

import androidx.compose.ui.graphics.Color
import com.calvetor.np2900w.core.HealthGrade
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemotePrinter
import com.calvetor.np2900w.core.RemoteRefusedException
import com.calvetor.np2900w.core.RemoteVerdict

/**
 * Pure text shaping for the remote-host screens, built from the shared core's models plus the
 * app's own L10n.
 */
object RemoteText {

    /** How long after the printer's last answer it counts as long gone. */
    const val GONE_AFTER_MS = 60L * 60_000

    // ── Durations ─────────────────────────────────────────────────────────────

    /** The wording for an offered grant length. */
    fun until(until: Long, now: Long): String {
        // A zero end means the grant never expires.
        if (until == 0L) return L10n.t("remote.dur.forever")
        // Both values are in seconds. Each band is wider than the length it names, so 1000 s left
        // still reads as 15 minutes and 4000 s as an hour.
        val secs = until - now
        return when {
            secs <= 20 * 60 -> L10n.t("remote.dur.15m")
            secs <= 70 * 60 -> L10n.t("remote.dur.1h")
            else -> L10n.t("remote.dur.1month")
        }
    }

    /** Time left until [until] by the printer's clock, corrected by the age of that clock
     *  sample ([sinceMs]): minutes, then hours, then the calendar date. */
    fun left(until: Long, printerNow: Long, sinceMs: Long): String {
        if (until == 0L) return L10n.t("remote.left.forever")
        // The clock sample's age is in milliseconds and is clamped at zero. For example, 600 s
        // left with a 90_000 ms old sample gives 510 s, shown as 9 minutes.
        val secs = until - printerNow - maxOf(0L, sinceMs) / 1000.0
        if (secs <= 0) return L10n.t("remote.left.expired")
        // Minutes round up, so 61 s reads as 2 minutes and the text never says less than is left.
        if (secs < 3600) return L10n.f("remote.left.min", maxOf(1, kotlin.math.ceil(secs / 60).toInt()))
        if (secs < 86_400) return L10n.f("remote.left.hours", kotlin.math.ceil(secs / 3600).toInt())
        val d = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, L10n.locale)
            .format(java.util.Date(until * 1000))
        return L10n.f("remote.left.until", d)
    }

    /** Date and time of a unix timestamp, or empty when unset. */
    fun `when`(at: Long): String {
        if (at == 0L) return ""
        return java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, L10n.locale
        ).format(java.util.Date(at * 1000))
    }

    fun kind(k: Int): String = when (k) {
        1 -> "iPhone"
        2 -> "Android"
        3 -> "Windows"
        4 -> "Mac"
        else -> L10n.t("remote.kind.other")
    }

    fun grade(g: HealthGrade): String = when (g) {
        HealthGrade.Good -> L10n.t("health.good")
        HealthGrade.Slow -> L10n.t("health.slow")
        HealthGrade.Poor -> L10n.t("health.poor")
        HealthGrade.Down -> L10n.t("health.down")
        else -> "–"
    }

    fun gradeColor(g: HealthGrade): Color = when (g) {
        HealthGrade.Good -> Mtc.good
        HealthGrade.Slow -> Mtc.busy
        HealthGrade.Poor, HealthGrade.Down -> Mtc.bad
        else -> Mtc.gray
    }

    /** A health number as a plain whole number, or "–" when unmeasured. */
    fun ms(ms: Double?): String = ms?.let { Math.round(it).toString() } ?: "–"
    fun ms(ms: Int?): String = ms?.let { it.toString() } ?: "–"

    /** A data-centre code as its city name; unknown codes come back upper-cased. */
    fun city(colo: String): String {
        if (colo.isEmpty()) return ""
        val vi = L10n.code == "vi"
        // Codes match regardless of case.
        return when (colo.uppercase()) {
            "AMS" -> "Amsterdam"
            "BKK" -> "Bangkok"
            "BLR" -> "Bengaluru"
            "BOM" -> "Mumbai"
            "CAN" -> "Guangzhou"
            "CDG" -> "Paris"
            "CGK" -> "Jakarta"
            "DAD" -> if (vi) "Đà Nẵng" else "Da Nang"
            "DEL" -> "New Delhi"
            "FRA" -> "Frankfurt"
            "HAN" -> if (vi) "Hà Nội" else "Hanoi"
            "HKG" -> if (vi) "Hồng Kông" else "Hong Kong"
            "HND" -> "Tokyo"
            "IAD" -> "Washington"
            "ICN" -> "Seoul"
            "KIX" -> "Osaka"
            "KUL" -> "Kuala Lumpur"
            "LAX" -> "Los Angeles"
            "LHR" -> "London"
            "MAA" -> "Chennai"
            "MNL" -> "Manila"
            "NRT" -> "Tokyo"
            "ORD" -> "Chicago"
            "PEK", "PKX" -> "Beijing"
            "PVG" -> "Shanghai"
            "RGN" -> "Yangon"
            "SEA" -> "Seattle"
            "SGN" -> if (vi) "TP. Hồ Chí Minh" else "Ho Chi Minh City"
            "SHA" -> "Shanghai"
            "SIN" -> "Singapore"
            "SJC" -> "San Jose"
            "SYD" -> "Sydney"
            "SZX" -> "Shenzhen"
            "TPE" -> "Taipei"
            else -> colo.uppercase()
        }
    }

    /**
     * Only reasons 1 to 4 have wording; any other value gives an empty string.
     */
    fun why(why: Int): String = if (why in 1..4) L10n.t("remote.h.why.$why") else ""

    /** Capitalises the first letter of a sentence fragment. */
    fun cap(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(L10n.locale) + s.substring(1)

    /** An elapsed span in whole minutes (at least one), or hours and minutes past the hour. */
    fun span(seconds: Long): String {
        // Rounds to the nearest minute with a floor of one, so zero or negative input reads as 1
        // minute. For example, 5430 s is 90.5, which rounds to 91 and gives 1 h 31 min.
        val m = maxOf(1L, Math.round(seconds / 60.0))
        if (m < 60) return L10n.f("dur.min", m)
        return L10n.f("dur.hmin", m / 60, m % 60)
    }

    // ── Connection wording ────────────────────────────────────────────────────

    /** The printer has not answered for longer than [GONE_AFTER_MS]. */
    fun longGone(p: RemotePrinter): Boolean =
        System.currentTimeMillis() - p.lastAnswer > GONE_AFTER_MS

    /** The time-left line for a printer row. Returns (text, colour). */
    fun leftLine(p: RemotePrinter): Pair<String, Color> {
        val now = System.currentTimeMillis()
        // A lost printer is reported before any expiry check.
        if (p.lost) return L10n.t("picker.cloud.lost") to Mtc.bad
        if (p.expired(now)) return L10n.t("remote.left.expired") to Mtc.bad
        val ms = p.leftMs(now)
        // The time since the last answer is the age of the printer's clock sample, so left()
        // subtracts it.
        val text = cap(left(p.until, p.printerNow, now - p.lastAnswer))
        // Under a day the wall-clock end time is appended; past a day the text already carries the date.
        val text2 = if (ms != null && ms < 86_400_000L) {
            val at = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, L10n.locale)
                .format(java.util.Date(now + ms))
            "$text ($at)"
        } else text
        // Under five minutes left, the line turns amber.
        val color = if (ms != null && ms < 5 * 60_000) Mtc.amberText else Color(0xFF2A2A2A)
        return text2 to color
    }

    /** Translation key for why a remote printer can't be used right now, or null. */
    fun cloudWhy(p: RemotePrinter?, why: Throwable?): String? {
        if (p == null) return null
        if (p.lost) return "hero.cloud.removed"
        if (p.expired(System.currentTimeMillis())) return "hero.cloud.expired"
        if (why == null) return null
        // Expired and Off are both refusals. They must stay ahead of the general refusal check
        // below, or it would catch them as "removed".
        if (why is RemoteRefusedException && why.welcome.verdict == RemoteVerdict.Expired)
            return "hero.cloud.expired"
        // A refusal that states the printer is off gets its own wording.
        if (why is RemoteRefusedException && why.welcome.verdict == RemoteVerdict.Off)
            return "hero.cloud.off"
        if (why is RemoteRefusedException)
            return "hero.cloud.removed"
        if (why is RemoteOfflineException)
            // Offline splits at GONE_AFTER_MS, one hour since the last answer.
            return if (longGone(p)) "hero.cloud.gone" else "hero.cloud.offline"
        // Any other error, or a non-remote one, falls through to the no-server wording.
        return "hero.cloud.noserver"
    }
}
