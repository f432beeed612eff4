package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.RemoteHealth
import com.calvetor.np2900w.core.RmHealth
import com.calvetor.np2900w.core.RmInfo
import java.text.DateFormat
import java.util.Date
import kotlin.Pair

private val Ink = Color(0xFF2A2A2A)

// Colour and text for the remote link state; when up, the text carries the path's health grade.
private fun stateLine(info: RmInfo?, link: Int): Pair<androidx.compose.ui.graphics.Color, String> = when (link) {
    2 -> Mtc.busy to L10n.t("remote.state.notime")
    3 -> {
        val h = info?.health
        if (h != null) {
            // h comes from info, so h being non-null means info is non-null here.
            val g = RemoteHealth.ofPrinter(h, info!!.now)
            // This prefers the current round trip and falls back to the average. With neither, the
            // text shows "up" without a grade.
            val ms = h.rttMs ?: h.avgMs
            if (ms != null) RemoteText.gradeColor(g) to L10n.f("remote.state.uphealth", RemoteText.grade(g), ms)
            else Mtc.good to L10n.t("remote.state.up")
        } else Mtc.good to L10n.t("remote.state.up")
    }
    4 -> Mtc.busy to L10n.t("remote.state.paused")
    5 -> Mtc.bad to L10n.t("remote.state.nonet")
    else -> Mtc.busy to L10n.t("remote.state.connecting")
}

@Composable
private fun Details(info: BoardInfo, rmInfo: RmInfo, health: RmHealth) {
    Column(Modifier.padding(top = 8.dp).fillMaxWidth()
            .background(Mtc.tint, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // which relay is serving us
        val colo = RemoteText.city(health.colo)
        DetailsRow(L10n.t("remote.h.server"),
            "MTC Cloud" + (if (colo.isNotEmpty()) " · $colo (${L10n.t("remote.auto")})" else ""))
        // current, average and max latency
        DetailsRow(L10n.t("remote.h.latency"),
            if (health.rttMs != null || health.avgMs != null)
                L10n.f(
                    "remote.h.latency.fmt",
                    RemoteText.ms(health.rttMs),
                    RemoteText.ms(health.avgMs),
                    RemoteText.ms(health.maxMs)
                )
            else "–",
            RemoteText.gradeColor(RemoteHealth.of((health.avgMs ?: health.rttMs)?.toDouble())))
        // when the connection came up (0 = not up)
        if (health.upSince != 0L) {
            // upSince is in seconds and Date takes milliseconds, so 90 s becomes 90000 ms.
            val d = Date(health.upSince * 1000)
            val df = DateFormat.getDateInstance(DateFormat.SHORT, L10n.locale)
            // Comparing the two short-date strings in the same locale tells whether the connection
            // came up today. If so, only the time is shown; otherwise date and time are shown.
            val stamp = if (df.format(d) == df.format(Date()))
                DateFormat.getTimeInstance(DateFormat.SHORT, L10n.locale).format(d)
            else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, L10n.locale).format(d)
            // The elapsed span is clamped at 0, so a clock reading earlier than upSince shows 0
            // rather than a negative span.
            DetailsRow(L10n.t("remote.h.since"),
                stamp + "  (" + RemoteText.span(maxOf(0L, rmInfo.now - health.upSince)) + ")")
        } else DetailsRow(L10n.t("remote.h.since"), L10n.t("health.down"), Mtc.bad)
        // drop count, with when and why the last one happened
        DetailsRow(L10n.t("remote.h.drops"),
            if (health.lastDrop == 0L) "0"
            else L10n.f("remote.h.drops.last",
                health.drops, RemoteText.`when`(health.lastDrop), RemoteText.why(health.lastWhy)),
            if (health.drops > 0) Mtc.amberText else Ink)
        // An rssi of 0 means there is no reading, and the Wi-Fi row is left out.
        if (info.rssi != 0) {
            // From -55 dBm up is good, down to -66 is fair and down to -77 is weak. The colour has
            // only three steps, so good and fair are both green.
            val lvl = when {
                info.rssi >= -55 -> "signal.good"; info.rssi >= -66 -> "signal.fair"
                info.rssi >= -77 -> "signal.weak"; else -> "signal.bad"
            }
            DetailsRow(L10n.t("remote.h.wifi"), L10n.t(lvl) + " · " + info.rssi + " dBm",
                if (info.rssi >= -66) Mtc.good else if (info.rssi >= -77) Mtc.amberText else Mtc.bad)
        }
        // When seen is null, the live-device row is hidden.
        if (rmInfo.seen != null) {
            // Only an explicit true counts as live; null and false do not.
            val live = rmInfo.devices.count { rmInfo.connected(it.fp) == true }
            DetailsRow(L10n.t("remote.h.live"),
                if (live == 0) L10n.t("remote.h.live.none") else L10n.f("remote.h.live.n", live, rmInfo.devices.size),
                if (live > 0) Mtc.good else Ink)
        }
        DetailsRow(L10n.t("remote.h.secure"), L10n.t("remote.h.secure.v"))
    }
}

@Composable
private fun DetailsRow(label: String, value: String, color: androidx.compose.ui.graphics.Color = Ink) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        BasicText(label, Modifier.width(132.dp), TextStyle(color = Mtc.muted, fontSize = 12.5.sp))
        // The value takes all the width left after the 132 dp label.
        BasicText(value, Modifier.weight(1f),
            TextStyle(color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
    }
}
