package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDevice
import com.calvetor.np2900w.core.RmDone
import com.calvetor.np2900w.core.RmInfo

/**
 * One device card: name with blocked/live status, kind, time left, last use, recent page
 * count and an idle hint, plus Extend / Remove / Block actions.
 */
@Composable
private fun DeviceBox(
    info: RmInfo, device: RmDevice,
    since: Long, act: (String, suspend (NplClient) -> RmDone) -> Unit,
) {
    val ctx = LocalContext.current
    val fp = device.fp
    // A device with an empty name is labelled by its kind instead.
    val name = device.name.ifEmpty { RemoteText.kind(device.kind) }
    val blocked = info.isBlocked(fp)
    var extending by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .border(1.dp, Mtc.line, RoundedCornerShape(10.dp))
            .padding(start = 12.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
    ) {
        // Info is drawn faded while the device is blocked — but every action stays fully opaque and clickable
        Column(modifier = Modifier.alpha(if (blocked) 0.55f else 1f)) {
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Mtc.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) { append(name) }
                    if (blocked) {
                        withStyle(SpanStyle(color = Mtc.bad, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)) {
                            append("   ⦸ " + L10n.t("remote.dev.blocked"))
                        }
                    } else if (info.connected(fp) == true) {
                        withStyle(SpanStyle(color = Mtc.good, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)) {
                            append("   ● " + L10n.t("remote.dev.live"))
                        }
                    }
                },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )

            val kind = RemoteText.kind(device.kind)
            val left = RemoteText.left(device.until, info.now, since)
            // A zero until or zero now is never treated as expired. since is in milliseconds and
            // is added to now in seconds: with now 1000 and since 5000, the device is expired once
            // until is 1005 or less.
            val expired = device.until != 0L && info.now != 0L &&
                device.until <= info.now + since / 1000
            // fp is an array, so entries are matched by content rather than by reference. Pages
            // are summed over every log entry for this device.
            val recentPages = info.log.filter { it.fp.contentEquals(fp) }.sumOf { it.pages }
            // A device that was never used counts as idle from the time it was added.
            val last = device.last.let { if (it != 0L) it else device.added }
            // Idle when unused for more than 90 days
            val stale = info.now != 0L && last + 90 * 24 * 3600 < info.now
            val meta = buildAnnotatedString {
                append("$kind  ·  ")
                withStyle(SpanStyle(color = if (expired) Mtc.bad else Color(0xFF2B2B2B), fontWeight = FontWeight.SemiBold)) { append(left) }
                // This reads device.last, not the fallback, so a device that was never used shows
                // "never" even though idleness is judged from when it was added.
                val lastText = if (device.last == 0L) L10n.t("remote.last.never") else L10n.f("remote.last", RemoteText.`when`(device.last))
                append("  ·  ")
                append(lastText)
                if (recentPages > 0) append("  ·  " + L10n.f("remote.dev.recent", recentPages))
                if (stale) withStyle(SpanStyle(color = Mtc.amberText)) { append("  ·  " + L10n.t("remote.idle")) }
            }
            BasicText(meta, modifier = Modifier.padding(top = 2.dp), style = TextStyle(color = Mtc.muted, fontSize = 12.sp))
        }

        // Every button stays fully opaque — Remove/Block/Extend sit outside the faded column
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Extend is offered only while the device is not blocked.
            if (!blocked) {
                Box {
                    SmallButton(
                        L10n.t("remote.extend") + "  ▾", onClick = remember { { extending = true } }
                    )
                    DropdownMenu(
                        expanded = extending,
                        onDismissRequest = remember { { extending = false } },
                    ) {
                        // The numeric code sent to rmExtend follows the menu order. Each code is
                        // tied to its label key here.
                        listOf(
                            1 to "remote.dur.15m", 2 to "remote.dur.1h",
                            3 to "remote.dur.1month", 4 to "remote.dur.forever",
                        ).forEach { (code, key) ->
                            DropdownMenuItem(
                                text = { Text(L10n.t(key)) },
                                onClick = remember(act, fp, code) {
                                    {
                                        // The menu closes before the request is sent.
                                        extending = false
                                        act(L10n.t("remote.extended")) { it.rmExtend(fp, code) }
                                    }
                                },
                            )
                        }
                    }
                }
            }
            SmallButton(
                L10n.t("remote.remove"), onClick = remember(ctx, name, act, fp) {
                    {
                        confirm(ctx, String.format(L10n.t("remote.remove.confirm"), name)) {
                            act(L10n.f("remote.device.removed", name)) { it.rmRemove(fp) }
                        }
                    }
                },
            )
            if (blocked) {
                SmallButton(
                    L10n.t("remote.unblock"),
                    onClick = remember(act, fp) { { act(L10n.t("remote.unblocked")) { it.rmUnblock(fp) } } },
                )
            } else {
                SmallButton(
                    L10n.t("remote.block"), onClick = remember(ctx, info, name, act, fp) {
                        {
                            // This counts log entries, not pages, and reads the log at click time.
                            // The lambda is rebuilt whenever info changes, so the count stays
                            // current.
                            val n = info.log.count { it.fp.contentEquals(fp) }
                            confirm(
                                ctx,
                                String.format(L10n.t(if (n > 0) "remote.block.confirm.n" else "remote.block.confirm0"), name, n),
                            ) { act(L10n.f("remote.blocked.toast", name)) { it.rmBlock(fp) } }
                        }
                    },
                )
            }
        }
    }
}
