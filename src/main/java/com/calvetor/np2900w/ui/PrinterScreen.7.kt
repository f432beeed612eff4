package com.calvetor.np2900w.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.HealthGrade
import com.calvetor.np2900w.core.RemoteBook
import com.calvetor.np2900w.core.RemoteCheck
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemoteRefusedException
import com.calvetor.np2900w.core.RemoteVerdict
import kotlinx.coroutines.delay

// Cloud section of the printer screen: link state, server and time left of the selected printer.
@Composable
private fun CloudRows() {
    val serial = Driver.settings.printerSerial
    val printer = RemoteBook.bySerial(serial)
    // Keyed on the serial, so switching printers drops the old check and restarts the loop.
    var check by remember(serial) { mutableStateOf<RemoteCheck?>(null) }
    LaunchedEffect(serial) {
        var lastAt = 0L
        // Poll every 5 s; re-check after 20 s while no info is known yet, otherwise after 60 s.
        while (true) {
            val p = RemoteBook.bySerial(serial)
            // Lost or expired printers are never checked; the last result stays as it was.
            if (p != null && !p.lost && !p.expired(System.currentTimeMillis())) {
                val noInfo = Driver.remote.last(p.id)?.info == null
                if (System.currentTimeMillis() - lastAt >= (if (noInfo) 20_000L else 60_000L)) {
                    // The timer is stamped before the check, so a failing or slow check still
                    // waits the full interval. Starting from zero makes the first eligible pass
                    // check at once.
                    lastAt = System.currentTimeMillis()
                    // A failed check keeps the previous result, so one error does not blank the
                    // rows.
                    check = runCatching { Driver.remote.check(p, 1) }.getOrNull() ?: check
                }
            }
            delay(5000L)
        }
    }
    val look = if (printer != null) Driver.remote.last(printer.id) else null
    // A check older than ten minutes is ignored.
    val fresh = check?.takeIf { System.currentTimeMillis() - it.at < 600_000L }
    // On equal timestamps the check counts as newer.
    val checkNewer = fresh != null && (look == null || fresh.at >= look.at)
    SpecLine(L10n.t("spec.cloud.kind"), L10n.t("spec.link.remote"))
    val view = if (printer != null) Driver.remote.link(printer.id) else null
    val alive = view != null && view.alive
    val ms = view?.ms
    val lookWhy = look?.why
    var why: String? = null
    val grade: HealthGrade
    val state: String
    // A failed check is shown only when the link is not alive and the check is newer than the last
    // look, or that look carries no info.
    if (!alive && fresh != null && fresh.broken != null && (checkNewer || look?.info == null)) {
        grade = HealthGrade.Down
        state = RemoteText.grade(grade)
        why = L10n.t(
            if (fresh.printerWhy !is RemoteRefusedException) "check.short." + fresh.broken
            else "check.short.refused"
        )
    } else if (view != null && view.busy && look?.info != null) {
        grade = HealthGrade.Good
        state = L10n.t("state.printing")
    } else if (view != null && view.grade != HealthGrade.Unknown && ms != null && look?.info != null) {
        grade = view.grade
        state = RemoteText.grade(grade) + " \u00b7 " + RemoteText.ms(ms) + " ms"
    } else if (lookWhy != null) {
        grade = HealthGrade.Down
        state = RemoteText.grade(grade)
        why = L10n.t(
            when {
                // Order matters: an offline error is tested before refusals, and an expired
                // refusal before other refusals.
                lookWhy is RemoteOfflineException ->
                    if (printer != null && RemoteText.longGone(printer)) "check.short.gone" else "check.short.printer"
                lookWhy is RemoteRefusedException && lookWhy.welcome.verdict == RemoteVerdict.Expired ->
                    "remote.left.expired"
                lookWhy !is RemoteRefusedException -> "check.short.server"
                else -> "check.short.refused"
            }
        )
    } else {
        grade = HealthGrade.Unknown
        state = "\u2013"
    }
    SpecLine(L10n.t("spec.cloud.state"), state, valueColor = RemoteText.gradeColor(grade))
    if (why != null) {
        SpecLine(L10n.t("check.why"), why, valueColor = Mtc.bad)
    }
    SpecLine(
        L10n.t("remote.h.server"),
        if (fresh != null && fresh.serverOk)
            "MTC Cloud" + (if (fresh.serverColo.isNotEmpty()) " \u00b7 " + RemoteText.city(fresh.serverColo) else "") +
                " \u00b7 " + RemoteText.ms(fresh.serverMs) + " ms"
        else "MTC Cloud"
    )
    if (printer != null) {
        val (left, leftColor) = RemoteText.leftLine(printer)
        SpecLine(L10n.t("spec.cloud.left"), left, mono = true, valueColor = leftColor)
    } else {
        SpecLine(L10n.t("spec.cloud.left"), "\u2013", mono = true)
    }
}
