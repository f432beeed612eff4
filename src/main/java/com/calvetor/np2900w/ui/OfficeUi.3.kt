package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone
import com.calvetor.np2900w.core.RmInfo

private val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)
private val Ink = Color(0xFF2A2A2A)

/**
 * Accepts a serial only if, ignoring case, it starts with SEC6P or SEC7P and the rest parses as a
 * whole number of at least 36. For example, "sec7p40" passes, while "SEC6P35" and "SEC6PX1" do
 * not.
 */
fun selfAddable(serial: String): Boolean {
    val s = serial.uppercase()
    for (prefix in arrayOf("SEC6P", "SEC7P")) {
        if (!s.startsWith(prefix)) continue
        // Returns at the first matching prefix, so any other prefix is never tried.
        return s.substring(prefix.length).toIntOrNull()?.let { it >= 36 } ?: false
    }
    return false
}

@Composable
fun OfficeCard(
    b: BoardInfo,
    i: RmInfo?,
    error: String,
    busy: Boolean,
    details: Boolean,
    since: Long,
    modifier: Modifier = Modifier,
    onToggle: (Boolean) -> Unit,
    onShare: () -> Unit,
    onDetails: () -> Unit,
    onSelf: () -> Unit = {},
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
) {
    // Live info wins over the board's stored flags. A null remoteOn on the board counts as off.
    val on = i?.on ?: (b.remoteOn == true)
    // The link follows the same rule: live value first, then the board's stored one.
    val link = i?.link ?: b.remoteLink
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.cardLine, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CloudGlyph(size = 18.dp, tint = Mtc.purple)
                    BasicText(
                        L10n.t("remote.office.title"),
                        modifier = Modifier.padding(start = 8.dp),
                        style = TextStyle(color = Mtc.deep, fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold),
                    )
                }
                if (!on) {
                    BasicText(
                        L10n.t("remote.off.explain"),
                        modifier = Modifier.padding(top = 4.dp),
                        style = Muted,
                    )
                } else {
                    val (color, label) = stateLine(i, link)
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(modifier = Modifier
                            .size(9.dp)
                            .background(color, CircleShape))
                        BasicText(
                            label,
                            modifier = Modifier.padding(start = 8.dp),
                            style = TextStyle(color = Ink, fontSize = 12.5.sp),
                        )
                    }
                }
            }
            Toggle(on, busy, onToggle)
        }
        // The error is shown whether remote access is on or off.
        if (error.isNotEmpty()) {
            BasicText(
                error,
                modifier = Modifier.padding(top = 8.dp),
                style = TextStyle(color = Mtc.bad, fontSize = 12.5.sp),
            )
        }
        if (on) {
            // Sharing is closed once ten devices are registered.
            val full = (i?.devices?.size ?: 0) >= 10
            Row(
                modifier = Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MtcButton(L10n.t("remote.share"), primary = true, enabled = !full, onClick = onShare)
                if (i?.health != null) {
                    BasicText(
                        L10n.t(if (details) "remote.details.hide" else "remote.details") +
                            if (details) "  ▴" else "  ▾",
                        modifier = Modifier
                            .padding(start = 14.dp)
                            .clickable { onDetails() },
                        style = TextStyle(color = Mtc.purple, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // This button depends only on the serial, not on live info. It is disabled at the same
            // cap as sharing.
            if (selfAddable(b.serial)) {
                MtcButton(
                    L10n.t("remote.self"),
                    enabled = !full,
                    modifier = Modifier.padding(top = 8.dp),
                    onClick = onSelf,
                )
            }
            if (full) {
                BasicText(
                    L10n.t("remote.full"),
                    modifier = Modifier.padding(top = 6.dp),
                    style = Muted,
                )
            }
            // The health check also proves i is non-null, so i and its health can be passed
            // without further checks.
            if (details && i?.health != null) {
                Details(b, i, i.health)
            }
            // Without live info, the device list and footer are not shown, even when the board's
            // flags say on.
            if (i != null) {
                BasicText(
                    L10n.f("remote.devices.title", i.devices.size),
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                    style = TextStyle(color = Mtc.deep, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold),
                )
                if (i.devices.isEmpty()) {
                    BasicText(L10n.t("remote.devices.none"), style = Muted)
                }
                i.devices.forEach { device ->
                    DeviceBox(i, device, since, act)
                }
                // The footer is drawn only when there is a non-empty id.
                if (i.id.isNotEmpty()) {
                    Footer(i, act)
                }
            }
        }
    }
}
