package com.calvetor.np2900w.ui

import androidx.compose.runtime.Composable
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.WifiCard
import kotlin.math.max

// Wi-Fi rows of the spec panel: link, signal, IP and either the direct network or the host name.
@Composable
private fun WifiRows(info: BoardInfo?) {
    val d = WifiCard.of(info)
    val signalKey = d.rssi?.let { WifiCard.signalKey(it) }
    val signalText = when {
        signalKey == null -> "–"
        else -> {
            // Channel 0 adds no channel suffix to the text.
            val channel = if (d.channel != 0) " · ${L10n.t("spec.channel").lowercase(L10n.locale)} ${d.channel}" else ""
            "${L10n.t(signalKey)} · ${d.rssi} dBm$channel"
        }
    }
    if (d.connected) {
        val link = L10n.t(if (d.direct) "spec.link.direct" else "spec.link.lan")
        SpecLine(
            L10n.t("spec.ssid"),
            if (d.ssid.isNotEmpty()) "${d.ssid} · $link" else link,
        )
    } else {
        SpecLine(L10n.t("spec.ssid"), L10n.t("wifi.notconnected"), color = Mtc.FactLabel)
    }
    SpecLine(
        L10n.t("spec.signal"), signalText,
        bars = d.rssi?.let { WifiCard.bars(it) } ?: -1,
    )
    SpecLine(L10n.t("spec.ip"), d.ip.ifEmpty { "–" })
    // A non-empty direct network replaces the host row.
    val dn = info?.directNet.orEmpty()
    if (dn.isNotEmpty()) SpecLine(L10n.t("spec.dnet"), dn, true)
    else SpecLine(L10n.t("spec.host"), d.host.ifEmpty { "–" }, true)
}

// Formats an uptime in seconds as days/hours, hours/minutes or minutes (at least one).
private fun uptime(s: Long): String {
    // Example: 90061 s gives d=1, h=1, m=1, so the days/hours form is used and minutes are
    // dropped.
    val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60
    return when {
        d >= 1 -> L10n.f("spec.uptime.dh", d, h)
        s >= 3600 -> L10n.f("spec.uptime.hm", h, m)
        else -> L10n.f("spec.uptime.m", max(1L, m))
    }
}
