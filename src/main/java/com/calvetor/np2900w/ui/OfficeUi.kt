/*
 * Shows and controls remote printing for the office printer: a card that keeps polling the board's
 * remote state, switches the service on or off, lists registered devices with their actions, and
 * opens a sheet that makes an invitation and shows it as a QR code. RemoteOfficeCard owns the
 * Compose state and hands the same MutableState objects to the helper functions, so the poll,
 * every action and the share sheet all write into one rm/at/error set. OfficeCard, DeviceBox and
 * ShareCard only draw what they get and report taps through callbacks. Device and on/off actions
 * go through one act callback, which runs the op, logs it and then asks for fresh state. The share
 * sheet moves a ShareState through Choose, Making, Shown, then Expired or Joined, with a separate
 * path where this device takes the invitation itself.
 */
package com.calvetor.np2900w.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RmDone
import com.calvetor.np2900w.core.RmInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.QrCodes
import com.calvetor.np2900w.core.RemoteBook
import com.calvetor.np2900w.core.RemoteHealth
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemoteRefusedException
import com.calvetor.np2900w.core.RemoteVerdict
import com.calvetor.np2900w.core.RemoteWire
import com.calvetor.np2900w.core.RmDevice
import com.calvetor.np2900w.core.RmHealth
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Default colour for state text, DetailsRow values and the drop count when no drops happened.
 */
private val Ink = Color(0xFF2A2A2A)

// Maps a remote result code to its localized message.
fun rmText(code: Int): String = L10n.t(
    when (code) {
        // Codes not listed here fall back to remote.err.bad; RMC_FULL shares its key with the note
        // OfficeCard shows when ten devices are registered.
        NplSpec.RMC_FACE -> "remote.err.face"
        NplSpec.RMC_NO_DEVICE -> "remote.err.nodevice"
        NplSpec.RMC_NO_TIME -> "remote.err.notime"
        NplSpec.RMC_OFF -> "remote.err.off"
        NplSpec.RMC_FULL -> "remote.full"
        else -> "remote.err.bad"
    }
)

// The board counts as the office printer only when it is reached on the local network,
// offers remote printing and is the printer chosen in the settings.
fun officePrinter(b: BoardInfo?): BoardInfo? {
    // A null board, an empty ip or an unknown remoteOn gives null. The serial compare ignores
    // case, so "ab12" matches "AB12".
    if (b != null && !b.viaRemote && !b.viaDirectAp && b.ip.isNotEmpty() && b.remoteOn != null
        && b.serial.equals(Driver.settings.printerSerial, ignoreCase = true)
    ) {
        return b
    }
    return null
}

/**
 * Holds the card's state and wires OfficeCard's callbacks to the helpers below. The busy flag is
 * set by the caller before any op starts and cleared in remoteOfficeCardAct, so the toggle stays
 * dimmed for the whole round trip.
 */
@Composable
fun RemoteOfficeCard(info: BoardInfo, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val serial = info.serial
    // Only rm and at reset when the serial changes; error, busy and the other flags carry over.
    val rm = remember(serial) { mutableStateOf<RmInfo?>(null) }
    val at = remember(serial) { mutableLongStateOf(0L) }      // last remote query (ms)
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val wiping = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    // Tells ShareSheet whether the invitation is for another device (false) or for this device to
    // take itself (true); it is set before sharing so the sheet reads it when it is created.
    val self = remember { mutableStateOf(false) }
    // Guard flag for remoteOfficeCardAsk: while one query runs, further calls return at once
    // instead of queueing.
    val asking = remember { mutableStateOf(false) }

    // Refresh the remote state every five seconds.
    LaunchedEffect(serial) {
        // Loops until the effect is cancelled, which happens when the serial changes or the card
        // leaves composition. The delay starts after each ask finishes, so a query that takes 2 s
        // makes the cycle about 7 s.
        while (true) {
            remoteOfficeCardAsk(serial, asking, rm, at, error)
            delay(5_000)
        }
    }

    // since is the age in ms of the last good RmInfo, and it is computed only at recomposition.
    // Before the first success at is 0, so since is then the whole current epoch-ms value.
    // DeviceBox uses it to move the printer's snapshot time forward.
    OfficeCard(
        info, rm.value, error.value, busy.value, expanded.value,
        System.currentTimeMillis() - at.longValue,
        modifier,
        onToggle = { want -> remoteOfficeCardSwitch(ctx, busy, scope, serial, error, asking, rm, at, wiping, want) },
        onShare = { self.value = false; sharing.value = true },
        onDetails = { remoteOfficeCardToggle(scope, expanded, serial, asking, rm, at, error) },
        onSelf = { self.value = true; sharing.value = true },
        act = { what, op ->
            busy.value = true
            remoteOfficeCardAct(scope, serial, error, busy, asking, rm, at, what, op)
        },
    )
    // The sheet is composed only while sharing is true. Closing it drops its ShareState and stops
    // its effects, and the refresh that follows pulls in any device that just joined.
    if (sharing.value) {
        ShareSheet(info, self.value) {
            sharing.value = false
            remoteOfficeCardRefresh(scope, sharing, serial, asking, rm, at, error)
        }
    }
}

/**
 * Closes the device box, then dispatches an extend of device fp by duration code dur; the first argument
 * is the action label.
 */
private fun deviceBoxExtend(
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
    extending: MutableState<Boolean>,
    fp: ByteArray,
    dur: Int,
) {
    // The menu is closed first because act only launches the work and returns at once; the result
    // arrives later through the card's poll.
    setDeviceBoxOn(extending, false)
    act("extend", deviceBoxExtendAction(fp, dur))
}

private fun deviceBoxIsOn(state: MutableState<Boolean>): Boolean = state.value

// The device ops: extend by a duration code, remove, block, unblock, and lift the old blocks.
private fun deviceBoxExtendAction(fp: ByteArray, dur: Int): suspend (NplClient) -> RmDone = { rmDeviceExtend(it, fp, dur) }
private fun deviceBoxRemoveAction(fp: ByteArray): suspend (NplClient) -> RmDone = { rmDeviceRemove(it, fp) }
private fun deviceBoxBlockAction(fp: ByteArray): suspend (NplClient) -> RmDone = { rmDeviceBlock(it, fp) }
private fun deviceBoxUnblockAction(fp: ByteArray): suspend (NplClient) -> RmDone = { rmDeviceUnblock(it, fp) }
private fun footerUnblockOldAction(): suspend (NplClient) -> RmDone = { rmDeviceUnblockOld(it) }

private fun setDeviceBoxOn(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
}

/**
 * Nothing is sent unless the positive button is pressed; Cancel only dismisses the dialog.
 */
private fun deviceBoxConfirmRemove(
    ctx: Context,
    name: String,
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
    fp: ByteArray,
) {
    confirm(
        ctx,
        L10n.t("remote.remove"),
        L10n.f("remote.confirm.remove", name),
        L10n.t("remote.remove"),
    ) {
        deviceBoxRemove(act, fp)
    }
}

private fun deviceBoxRemove(
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
    fp: ByteArray,
) {
    // The label passed to act is used only in the log line written by remoteOfficeCardAct.
    act("remove", deviceBoxRemoveAction(fp))
}

private fun deviceBoxUnblock(
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
    fp: ByteArray,
) {
    act("unblock", deviceBoxUnblockAction(fp))
}

/**
 * The message key depends on canUnblock in the RmInfo this was built with. Both keys take the
 * device name as their argument.
 */
private fun deviceBoxConfirmBlock(
    ctx: Context,
    info: RmInfo,
    name: String,
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
    fp: ByteArray,
) {
    confirm(
        ctx,
        L10n.t("remote.block"),
        L10n.f(if (info.canUnblock) "remote.confirm.block2" else "remote.confirm.block", name),
        L10n.t("remote.block"),
    ) {
        deviceBoxBlock(act, fp)
    }
}

private fun deviceBoxBlock(
    act: (String, suspend (NplClient) -> RmDone) -> Unit,
    fp: ByteArray,
) {
    act("block", deviceBoxBlockAction(fp))
}

// Support id in groups of four, the blocked-device note, and an unblock link when old blocks can be lifted.
@Composable
private fun Footer(info: RmInfo, act: (String, suspend (NplClient) -> RmDone) -> Unit) {
    // Splits the id into groups of four with dashes, and the last group may be shorter:
    // "ABCDEFGHIJ" becomes "ABCD-EFGH-IJ".
    val supportId = info.id.chunked(4).joinToString("-")
    // Zero blocked devices gives an empty note, so the " · " separator is left out below.
    // Otherwise canUnblock picks which wording is filled with the count.
    val blockedNote = if (info.blocked > 0) L10n.f(if (info.canUnblock) "remote.blocked.old" else "remote.blocked.n", info.blocked) else ""
    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        SelectionContainer(Modifier.weight(1f)) {
            BasicText(
                L10n.f("remote.support", supportId) + (if (blockedNote.isNotEmpty()) "  ·  $blockedNote" else ""),
                style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
            )
        }
        // The link shows only when old blocks exist and can be lifted. Tapping it sends
        // rmDeviceUnblockOld with no confirmation.
        if (info.canUnblock && info.blocked > 0) {
            BasicText(
                L10n.t("remote.unblock"),
                Modifier.padding(start = 8.dp).clickable { act("unblock old", footerUnblockOldAction()) },
                style = TextStyle(color = Mtc.purple, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Callers are the five-second poll, opening the details, closing the share sheet and the end of
 * every action. Because of the asking guard, a call made while another query runs does nothing, so
 * that caller gets no fresh update. Every call in this file uses the default probe.
 */
internal suspend fun remoteOfficeCardAsk(serial: String, asking: MutableState<Boolean>, info: MutableState<RmInfo?>, at: MutableLongState, error: MutableState<String>, probe: Boolean = false) {
    if (asking.value) return // a lookup is already running
    asking.value = true
    try {
        // The result pair is split into the fetched info and the outcome. Either part may be null.
        val (rmInfo, rmDone) = Driver.office(serial) { client -> client.rmGet(probe) }
        // Info, timestamp and error change only on success, so a failure keeps the last good info.
        // With no RmDone at all, RMC_BAD is shown.
        if (rmInfo != null) { info.value = rmInfo; at.longValue = System.currentTimeMillis(); error.value = "" }
        else error.value = rmDone?.message?.takeIf { it.isNotEmpty() } ?: rmText(rmDone?.code ?: NplSpec.RMC_BAD)
    } catch (transport: CancellationException) {
        // Cancellation is rethrown so that the poll loop and the launched jobs stop, instead of
        // the cancellation being shown as a lost connection.
        throw transport
    } catch (transport: Exception) {
        // Any other exception shows the lost-connection text and leaves rm and at untouched, so
        // the card keeps showing the last good state.
        error.value = L10n.t("remote.office.lost")
    } finally {
        // Runs on success, failure and cancellation alike, so the flag can never stay set and
        // block every later query.
        asking.value = false
    }
}

/**
 * Runs op in the card's scope and maps the outcome to the error line: ok clears it, any other
 * result is turned into text with rmText. After that the card asks for fresh state so the switch
 * and device list show the change.
 */
private fun remoteOfficeCardAct(scope: CoroutineScope, serial: String, error: MutableState<String>, busy: MutableState<Boolean>,
    asking: MutableState<Boolean>, info: MutableState<RmInfo?>, at: MutableLongState, what: String,
    op: suspend (NplClient) -> RmDone) {
    scope.launch {
        try {
            val outcome = Driver.office(serial, op)
            error.value = if (outcome.ok) "" else rmText(outcome.code)
            Log.info("remote office: $what on $serial -> ${if (outcome.ok) "done" else "refused ${outcome.code}"}")
        } catch (transport: CancellationException) {
            throw transport
        } catch (transport: Exception) {
            error.value = L10n.t("remote.office.lost")
        }
        // busy is cleared before the follow-up query, so the toggle becomes usable again while the
        // new state is still loading.
        busy.value = false
        remoteOfficeCardAsk(serial, asking, info, at, error)
        Driver.io { runBlocking { remoteOfficeCardAct() } }
    }
}

/**
 * want is the switch's requested new state. true asks for confirmation and then sends rmTurnOn.
 * false opens the wipe dialog, and the label becomes "off+wipe" when the box was ticked. busy is
 * set only after the user confirms, so cancelling leaves the toggle usable.
 */
private fun remoteOfficeCardSwitch(context: Context, busy: MutableState<Boolean>, scope: CoroutineScope, serial: String, error: MutableState<String>,
    asking: MutableState<Boolean>, info: MutableState<RmInfo?>, at: MutableLongState, wiping: MutableState<Boolean>, want: Boolean) {
    if (want) confirm(context, L10n.t("remote.office.title"), L10n.t("remote.confirm.on"), L10n.t("remote.turnon")) {
        busy.value = true
        remoteOfficeCardAct(scope, serial, error, busy, asking, info, at, "on") { rmTurnOn(it) }
    } else askOff(context) { wipe ->
        busy.value = true
        wiping.value = false
        remoteOfficeCardAct(scope, serial, error, busy, asking, info, at, if (wipe) "off+wipe" else "off") { client -> rmTurnOff(client, wipe) }
    }
}

/**
 * Only opening the details triggers a query; collapsing them sends no request.
 */
private fun remoteOfficeCardToggle(scope: CoroutineScope, expanded: MutableState<Boolean>, serial: String, asking: MutableState<Boolean>,
    info: MutableState<RmInfo?>, at: MutableLongState, error: MutableState<String>) {
    expanded.value = !expanded.value
    if (expanded.value) scope.launch { remoteOfficeCardAsk(serial, asking, info, at, error) }
}

/**
 * Lowers the passed flag and starts a query right away instead of waiting up to five seconds for
 * the next poll.
 */
private fun remoteOfficeCardRefresh(scope: CoroutineScope, armed: MutableState<Boolean>, serial: String, asking: MutableState<Boolean>,
    info: MutableState<RmInfo?>, at: MutableLongState, error: MutableState<String>) {
    armed.value = false
    scope.launch { remoteOfficeCardAsk(serial, asking, info, at, error) }
}

/**
 * Draws the card only from its parameters and reports taps through the callbacks. Until the first
 * RmInfo arrives, on and link come from the board, and an unknown board.remoteOn counts as off.
 */
@Composable
fun OfficeCard(
    board: BoardInfo,
    rm: RmInfo?,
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
    val on = rm?.on ?: (board.remoteOn == true)
    val link = rm?.link ?: board.remoteLink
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
                    CloudGlyph(size = 18.dp, color = Mtc.purple)
                    BasicText(
                        L10n.t("remote.office.title"),
                        modifier = Modifier.padding(start = 8.dp),
                        style = TextStyle(color = Mtc.deep, fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold),
                    )
                }
                // When remote printing is off, only the explanation, the error line and the switch
                // are drawn; the share, details and device parts further down need on.
                if (!on) {
                    BasicText(
                        L10n.t("remote.off.explain"),
                        modifier = Modifier.padding(top = 4.dp),
                        style = Muted,
                    )
                } else {
                    // The dot colour and text come from stateLine, which uses the link code and,
                    // for an up link, the health grade.
                    val (color, label) = stateLine(rm, link)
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
        // The error is shown whether the service is on or off, so a failed turn-on stays visible
        // under the switch.
        if (error.isNotEmpty()) {
            BasicText(
                error,
                modifier = Modifier.padding(top = 8.dp),
                style = TextStyle(color = Mtc.bad, fontSize = 12.5.sp),
            )
        }
        if (on) {
            // Sharing is closed once ten devices are registered.
            val full = (rm?.devices?.size ?: 0) >= 10
            Row(
                modifier = Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the device list is full, the share button and the self-add button are
                // disabled rather than hidden.
                MtcButton(L10n.t("remote.share"), primary = true, enabled = !full, onClick = onShare)
                // The details link appears only when health data exists, and the details panel
                // itself also needs that data.
                if (rm?.health != null) {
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
            // selfAddable reads RemoteBook and the current time on each recomposition, so the
            // button appears once the stored entry is lost or expired.
            if (selfAddable(board.serial)) {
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
            // The health check also proves rm is non-null, so rm and its health can be passed
            // without further checks.
            if (details && rm?.health != null) {
                Details(board, rm, rm.health)
            }
            // With no RmInfo yet, the device list and footer are skipped; only the share controls
            // are drawn.
            if (rm != null) {
                BasicText(
                    L10n.f("remote.devices.title", rm.devices.size),
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                    style = TextStyle(color = Mtc.deep, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold),
                )
                if (rm.devices.isEmpty()) {
                    BasicText(L10n.t("remote.devices.none"), style = Muted)
                }
                rm.devices.forEach { device ->
                    DeviceBox(rm, device, since, act)
                }
                // The footer and its support id are drawn only when the office reported a
                // non-empty id.
                if (rm.id.isNotEmpty()) {
                    Footer(rm, act)
                }
            }
        }
    }
}

// Colour and text for the remote link state; when up, the text carries the path's health grade.
private fun stateLine(info: RmInfo?, link: Int): Pair<androidx.compose.ui.graphics.Color, String> = when (link) {
    2 -> Mtc.busy to L10n.t("remote.state.notime")
    3 -> {
        val h = info?.health
        if (h != null) {
            // h came from info?.health, so info is non-null here and the !! cannot throw.
            val g = RemoteHealth.ofPrinter(h, info!!.now)
            // The current round-trip time is preferred, with the average as fallback. If both are
            // null, the plain up text is shown with no grade.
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
private fun Details(board: BoardInfo, rmInfo: RmInfo, health: RmHealth) {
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
            // upSince is in seconds and is turned into ms for Date. For example, 1_700_000_000
            // becomes Date(1_700_000_000_000).
            val d = Date(health.upSince * 1000)
            val df = DateFormat.getDateInstance(DateFormat.SHORT, L10n.locale)
            // The two dates are compared through their formatted text in the app locale. A start
            // on today's date on the phone shows only the time; any other day shows date and time.
            val stamp = if (df.format(d) == df.format(Date()))
                DateFormat.getTimeInstance(DateFormat.SHORT, L10n.locale).format(d)
            else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, L10n.locale).format(d)
            // maxOf clamps the span to zero when the printer's clock reads earlier than upSince.
            DetailsRow(L10n.t("remote.h.since"),
                stamp + "  (" + RemoteText.span(maxOf(0L, rmInfo.now - health.upSince)) + ")")
        } else DetailsRow(L10n.t("remote.h.since"), L10n.t("health.down"), Mtc.bad)
        // drop count, with when and why the last one happened
        DetailsRow(L10n.t("remote.h.drops"),
            if (health.lastDrop == 0L) "0"
            else L10n.f("remote.h.drops.last",
                health.drops, RemoteText.`when`(health.lastDrop), RemoteText.why(health.lastWhy)),
            if (health.drops > 0) Mtc.amberText else Ink)
        // An rssi of 0 is treated as no reading and the row is left out. The label and colour use
        // different thresholds: -60 dBm is labelled fair but coloured good, and -70 dBm is weak
        // and amber.
        if (board.rssi != 0) {
            val lvl = when {
                board.rssi >= -55 -> "signal.good"; board.rssi >= -66 -> "signal.fair"
                board.rssi >= -77 -> "signal.weak"; else -> "signal.bad"
            }
            DetailsRow(L10n.t("remote.h.wifi"), L10n.t(lvl) + " · " + board.rssi + " dBm",
                if (board.rssi >= -66) Mtc.good else if (board.rssi >= -77) Mtc.amberText else Mtc.bad)
        }
        // The row needs seen data. Only devices whose connected result is true are counted; false
        // and null count as not live.
        if (rmInfo.seen != null) {
            val live = rmInfo.devices.count { rmInfo.connected(it.fp) == true }
            DetailsRow(L10n.t("remote.h.live"),
                if (live == 0) L10n.t("remote.h.live.none") else L10n.f("remote.h.live.n", live, rmInfo.devices.size),
                if (live > 0) Mtc.good else Ink)
        }
        // A fixed label and value pair, drawn the same way whatever the health data says.
        DetailsRow(L10n.t("remote.h.secure"), L10n.t("remote.h.secure.v"))
    }
}

/**
 * The label column has a fixed width of 132 dp, and the value takes the rest of the row and wraps
 * inside it.
 */
@Composable
private fun DetailsRow(label: String, value: String, color: androidx.compose.ui.graphics.Color = Ink) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        BasicText(label, Modifier.width(132.dp), TextStyle(color = Mtc.muted, fontSize = 12.5.sp))
        BasicText(value, Modifier.weight(1f),
            TextStyle(color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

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
    // A device with an empty name is shown by its kind label.
    val name = device.name.ifEmpty { RemoteText.kind(device.kind) }
    // Being blocked fades the info, hides Extend and swaps Block for Unblock.
    val blocked = info.isBlocked(fp)
    val extending = remember { mutableStateOf(false) }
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
                        // The live mark needs connected to be true and the device to be unblocked;
                        // the blocked mark takes precedence.
                        withStyle(SpanStyle(color = Mtc.good, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)) {
                            append("   ● " + L10n.t("remote.dev.live"))
                        }
                    }
                },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )

            val kind = RemoteText.kind(device.kind)
            // now and until are printer seconds, and since moves the snapshot forward by the ms
            // that passed since it was fetched.
            val left = RemoteText.left(device.until, info.now, since)
            // Example: until=1000, now=990, since=15_000 gives 1000 <= 1005, so the device is
            // expired. until or now of 0 never counts as expired.
            val expired = device.until != 0L && info.now != 0L &&
                device.until <= info.now + since / 1000
            // Device fingerprints are byte arrays, so entries are matched with contentEquals; ==
            // would compare identity.
            val recentPages = info.log.filter { it.fp.contentEquals(fp) }.sumOf { it.pages }
            // A device never used is judged by when it was added. The idle limit is 90 × 86400 =
            // 7_776_000 s, so with now=10_000_000 a last of 2_000_000 is idle.
            val last = device.last.let { if (it != 0L) it else device.added }
            // Idle when unused for more than 90 days
            val stale = info.now != 0L && last + 90 * 24 * 3600 < info.now
            // The parts are kind, time left, last use, then optional recent pages and the idle
            // hint, joined by " · ".
            val meta = buildAnnotatedString {
                append("$kind  ·  ")
                // Time left turns red once the device counts as expired.
                withStyle(SpanStyle(color = if (expired) Mtc.bad else Color(0xFF2B2B2B), fontWeight = FontWeight.SemiBold)) { append(left) }
                // This uses device.last rather than the fallback, so a device never used shows
                // "never" while its idle check runs from its added time.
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
            // Extend is offered only to unblocked devices.
            if (!blocked) {
                Box {
                    SmallButton(
                        L10n.t("remote.extend") + "  ▾", onClick = remember { { setDeviceBoxOn(extending, true) } }
                    )
                    // Opened by the Extend button and closed by dismissal or by picking a
                    // duration, both through the extending flag.
                    DropdownMenu(
                        expanded = deviceBoxIsOn(extending),
                        onDismissRequest = remember { { setDeviceBoxOn(extending, false) } },
                    ) {
                        // The numeric code sent to rmDeviceExtend follows the menu order. Each code is
                        // tied to its label key here.
                        listOf(
                            NplSpec.DUR_15M to "remote.dur.15m", NplSpec.DUR_1H to "remote.dur.1h",
                            NplSpec.DUR_1MONTH to "remote.dur.1month", NplSpec.DUR_FOREVER to "remote.dur.forever",
                        ).forEach { (code, key) ->
                            DropdownMenuItem(
                                text = { Text(L10n.t(key)) },
                                onClick = remember(act, fp, code) { { deviceBoxExtend(act, extending, fp, code) } },
                            )
                        }
                    }
                }
            }
            // Remove is offered in both states. The remember keys rebuild the lambda when the
            // name, device or act changes.
            SmallButton(
                L10n.t("remote.remove"), onClick = remember(ctx, name, act, fp) {
                    { deviceBoxConfirmRemove(ctx, name, act, fp) }
                },
            )
            // Unblock is sent at once with no confirmation; Block goes through a confirm dialog
            // first.
            if (blocked) {
                SmallButton(
                    L10n.t("remote.unblock"),
                    onClick = remember(act, fp) { { deviceBoxUnblock(act, fp) } },
                )
            } else {
                SmallButton(
                    L10n.t("remote.block"), onClick = remember(ctx, info, name, act, fp) {
                        // The lambda is rebuilt whenever info changes, so the confirm text follows
                        // the current block list.
                        { deviceBoxConfirmBlock(ctx, info, name, act, fp) }
                    },
                )
            }
        }
    }
}

/** A compact two-state switch with a caption under it; dimmed and not clickable while busy. */
@Composable
private fun Toggle(on: Boolean, busy: Boolean, onChange: (Boolean) -> Unit) {
    // Taps report the opposite of on, so the card receives the wanted state. While busy, taps are
    // ignored and the switch is drawn at half opacity.
    Column(
        Modifier
            .padding(start = 12.dp)
            .alpha(if (busy) 0.5f else 1f)
            .clickable(enabled = !busy, onClick = { onChange(!on) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The thumb sits at the right end when on and at the left when off.
        Box(
            Modifier.size(width = 46.dp, height = 26.dp).background(
                if (on) Mtc.purple else Color(0xFFC9C2CB), RoundedCornerShape(13.dp)
            ),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.padding(3.dp).size(20.dp).background(Color.White, CircleShape))
        }
        BasicText(
            L10n.t(if (on) "switch.on" else "switch.off"),
            Modifier.padding(top = 2.dp),
            TextStyle(color = if (on) Mtc.deep else Mtc.muted, fontSize = 11.sp),
        )
    }
}

/** A plain confirm dialog with a cancel button. */
private fun confirm(ctx: Context, title: String, msg: String, yes: String, then: () -> Unit) {
    // then runs only on the positive button. The negative button has no listener and just closes
    // the dialog.
    AlertDialog.Builder(ctx)
        .setTitle(title).setMessage(msg)
        .setPositiveButton(yes) { _, _ -> then() }
        .setNegativeButton(L10n.t("remote.cancel"), null)
        .show()
}

/**
 * Asks before turning the power off. The wipe option is unticked by default;
 * its state is passed to [then].
 */
private fun askOff(ctx: Context, then: (Boolean) -> Unit) {
    // The one-element array holds the checkbox value because the dialog's listener writes it and
    // the positive button reads it later. Cancel never calls then.
    val wipe = booleanArrayOf(false)
    AlertDialog.Builder(ctx)
        .setTitle(L10n.t("remote.confirm.off"))
        .setMultiChoiceItems(arrayOf(L10n.t("remote.off.wipe")), wipe) { _, _, v -> wipe[0] = v }
        .setPositiveButton(L10n.t("remote.turnoff")) { _, _ -> then(wipe[0]) }
        .setNegativeButton(L10n.t("remote.cancel"), null)
        .show()
}

/** Can the owner add this printer themselves? Only a new one, or one that is lost/expired. */
fun selfAddable(serial: String): Boolean {
    // Expiry is checked against the phone's current time. A serial with no stored entry is always
    // addable.
    val existing = RemoteBook.bySerial(serial)
    return existing == null || existing.lost || existing.expired(System.currentTimeMillis())
}

@Composable
private fun ShareSheet(info: BoardInfo, self: Boolean, onClose: () -> Unit) {
    // The scope belongs to the sheet, so jobs launched in it are cancelled when the sheet closes.
    val scope = rememberCoroutineScope()
    // Remembered without keys: each time the sheet opens it starts from a fresh state with the
    // given self, because closing removes it from composition.
    val state = remember { ShareState().apply { this.self = self } }
    // While the code is shown and not yet expired, poll the board's remote list and look for a
    // join made with this share's code; errors are ignored and the next poll tries again.
    LaunchedEffect(state.stage) {
        // The effect restarts on each stage change, and the loop runs only while the code is
        // shown; any other stage ends it.
        while (state.stage == ShareState.Stage.Shown) {
            state.now = System.currentTimeMillis()
            // Reaching until switches to Expired and leaves the loop, so no query is made for a
            // dead code.
            if (state.now >= state.until) { state.stage = ShareState.Stage.Expired; break }
            runCatching {
                // Only the first part of the result is used, so an error from the office is
                // treated like no join yet.
                val (rm) = Driver.office(info.serial) { shareSheetRmGet(it) }
                // The join is matched by the 4-byte code of this share.
                val join = rm?.lastJoins?.find { it.code4.contentEquals(state.code4) }
                if (rm != null && join != null) {
                    // If the joining device is not in the list, or its name is empty, the generic
                    // other-device label is used.
                    val joinerName = rm.devices.find { it.fp.contentEquals(join.fp) }?.name?.ifEmpty { null }
                        ?: L10n.t("remote.kind.other")
                    state.joined = joinerName
                    state.joinedFor = RemoteText.until(join.until, rm.now)
                    state.stage = ShareState.Stage.Joined
                }
            }
            // Polls every 1.5 s while the code is shown.
            delay(1_500)
        }
    }
    // Drive the countdown while not yet expired.
    LaunchedEffect(state.stage) {
        // Kept apart from the join poll, so a slow office call does not freeze the countdown; the
        // 250 ms ticks keep the shown second current.
        while (state.stage == ShareState.Stage.Shown) {
            state.now = System.currentTimeMillis()
            delay(250)
        }
    }
    // Dismissing while the code is still shown ends the share on the board in the background;
    // the caller is notified through onClose in every case.
    val onDismiss: () -> Unit = remember(state, info, onClose) {
        {
            // Used for back presses and taps outside the dialog. The withdraw runs in Driver.scope
            // rather than the sheet's scope, so it still completes after onClose removes the
            // sheet.
            if (state.stage == ShareState.Stage.Shown) {
                Driver.scope.launch { runCatching { Driver.office(info.serial) { shareSheetClose(it) } } }
            }
            onClose()
        }
    }
    // The content's own close buttons use shareSheetClose, which follows the same withdraw rule as
    // onDismiss.
    Dialog(onDismissRequest = onDismiss) { shareSheetContent(info, state, scope, onClose) }
}

// Asks the board's office for an invitation and shows it, or takes it for this device.
private fun shareSheetMake(scope: CoroutineScope, st: ShareState, info: BoardInfo) {
    // Making disables the make button and shows the spinner until the invitation is ready or
    // fails.
    st.stage = ShareState.Stage.Making
    st.message = ""
    scope.launch {
        try {
            // The invitation's duration is the code picked in the Choose stage, held in st.dur.
            val (inv, err) = Driver.office(info.serial) { client -> client.rmInvite(st.dur) }
            if (inv == null) {
                // With no error object, RMC_BAD is used for the message.
                st.message = rmText(err?.code ?: NplSpec.RMC_BAD)
                st.stage = ShareState.Stage.Choose
                return@launch
            }
            // webLink is what the QR code shows and what copy and send pass on.
            val invite = RemoteWire.Invite(inv.id, inv.key, inv.code)
            st.link = invite.webLink
            // copyOf(4) keeps the first four bytes and pads with zeros if the code is shorter. The
            // poll matches lastJoins against these bytes.
            st.code4 = inv.code.copyOf(4)
            // lifeS is in seconds; for example 300 puts until 300_000 ms after now.
            st.until = System.currentTimeMillis() + inv.lifeS * 1000L
            Log.info("remote office: an invitation of ${info.serial} for duration ${st.dur}, alive ${inv.lifeS} s")
            // On the self path the stage stays Making until takeOwn finishes.
            if (!st.self) {
                st.stage = ShareState.Stage.Shown
            } else {
                // The invitation is meant for this very device: take it right away.
                takeOwn(info, invite, st)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            st.message = L10n.t("remote.office.lost")
            st.stage = ShareState.Stage.Choose
        }
    }
}

@Composable
private fun shareSheetContent(info: BoardInfo, st: ShareState, scope: CoroutineScope,
                              dismiss: () -> Unit) {
    // The printer's display name comes from the directory and is shown under the sheet title.
    val name = Driver.directory.nameOf(info.serial, info)
    // The make and close lambdas are remembered so they are not rebuilt on every countdown tick.
    val onMake = remember(st, scope, info) { { shareSheetMake(scope, st, info) } }
    val onClose = remember(st, info, dismiss) { { shareSheetClose(st, dismiss, info) } }
    ShareCard(name, st, onMake, onClose, dismiss)
}

// Closes the share sheet; a code still shown is withdrawn on the board in the background.
private fun shareSheetClose(st: ShareState, dismiss: () -> Unit, info: BoardInfo) {
    // Only a code still shown is withdrawn; once it is expired or joined, nothing is sent.
    if (st.stage == ShareState.Stage.Shown) {
        Driver.scope.launch { runCatching { Driver.office(info.serial) { shareSheetClose(it) } } }
    }
    dismiss()
}

/**
 * On success, takeOwn sets Joined and returns early, skipping the final reset to Choose. On
 * failure, it picks a message from the refusal verdict or the exception type, withdraws the
 * invitation, and falls through to Choose.
 */
private suspend fun takeOwn(info: BoardInfo, invite: RemoteWire.Invite, st: ShareState) {
    try {
        val adopted = Driver.join(invite)
        st.joined = Driver.remoteName
        st.joinedFor = RemoteText.until(adopted.until, adopted.printerNow)
        st.stage = ShareState.Stage.Joined
        Log.info("remote: this device took its own invite to ${adopted.serial} (${adopted.id})")
        return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        st.message = L10n.t(when (e) {
            is RemoteRefusedException -> when (e.welcome.verdict) {
                RemoteVerdict.Full -> "remote.join.full"
                RemoteVerdict.Blocked -> "remote.join.blocked"
                RemoteVerdict.Off -> "remote.join.off"
                RemoteVerdict.NoTime -> "remote.join.notime"
                else -> "remote.join.refused"
            }
            is RemoteOfflineException -> "remote.join.offline"
            else -> "remote.join.unreachable"
        })
        Log.info("remote: this device could not take its own invite - ${e.message}")
        // Withdraw the invitation this device could not take.
        runCatching { Driver.office(info.serial) { client -> client.rmInviteCancel() } }
    }
    // Reached only after a failure, so the user can pick a duration and try again.
    st.stage = ShareState.Stage.Choose
}

// ──────────────────────────── Share printer remotely ────────────────────────────

/** Card for sharing the printer remotely: pick how long the link lives, show its
 *  QR code with a countdown, then report who joined. */
@Composable
internal fun ShareCard(
    printer: String,
    state: ShareState,
    onMake: () -> Unit,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    // Draws one layout per stage and runs no requests itself; every action goes through the three
    // callbacks.
    val shape = RoundedCornerShape(16.dp)
    val context = LocalContext.current
    Column(
        Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .background(Color.White, shape).border(1.2.dp, Mtc.cardLine, shape).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CloudGlyph(22.dp, Mtc.purple)
            BasicText(
                L10n.t(if (state.self) "remote.self" else "remote.share"),
                Modifier.padding(start = 10.dp).weight(1f),
                TextStyle(color = Mtc.deep, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        BasicText(
            printer, Modifier.fillMaxWidth().padding(top = 2.dp),
            TextStyle(color = Mtc.muted, fontSize = 12.5.sp),
        )

        when (state.stage) {
            ShareState.Stage.Choose, ShareState.Stage.Making -> {
                if (state.self) {
                    BasicText(
                        L10n.t("remote.self.hint"), Modifier.fillMaxWidth().padding(top = 14.dp),
                        TextStyle(color = Mtc.ink, fontSize = 13.sp),
                    )
                }
                // ── how long it lives ─────────────────────────
                BasicText(
                    L10n.t("remote.share.for"),
                    Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 6.dp),
                    TextStyle(color = Mtc.ink, fontSize = 13.5.sp),
                )
                // Each row writes its code (DUR_*) into state.dur on tap, and the key is only the
                // label, so the codes must stay in step with whatever reads dur.
                listOf(NplSpec.DUR_15M to "remote.dur.15m", NplSpec.DUR_1H to "remote.dur.1h",
                       NplSpec.DUR_1MONTH to "remote.dur.1month", NplSpec.DUR_FOREVER to "remote.dur.forever").forEach { (code, key) ->
                    Row(Modifier.fillMaxWidth().clickable { state.dur = code }
                        .padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A dot inside the ring marks the selected duration row.
                        Box(Modifier.size(18.dp).border(1.6.dp, Mtc.purple, CircleShape),
                            contentAlignment = Alignment.Center) {
                            // Only the row whose code equals state.dur gets the dot, so a dur
                            // outside DUR_15M..DUR_FOREVER shows no selection.
                            if (state.dur == code) Box(Modifier.size(9.dp).background(Mtc.purple, CircleShape))
                        }
                        BasicText(L10n.t(key), Modifier.padding(start = 10.dp),
                            TextStyle(color = Mtc.ink, fontSize = 14.sp))
                    }
                }
                // Shows the last failure from making or taking an invitation in this stage.
                if (state.message.isNotEmpty())
                    BasicText(state.message, Modifier.fillMaxWidth().padding(top = 6.dp),
                        TextStyle(color = Mtc.bad, fontSize = 12.5.sp))
                Row(Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically) {
                    // During Making the spinner shows, and the make button's enabled argument
                    // (stage == Choose) keeps it from starting a second request.
                    if (state.stage == ShareState.Stage.Making) {
                        Spinner()
                        BasicText(L10n.t(if (state.self) "remote.self.adding" else "share.making"),
                            style = Muted)
                    }
                    SmallButton(L10n.t("remote.cancel"), Modifier.heightIn(min = 40.dp)) { onClose() }
                    SmallButton(L10n.t(if (state.self) "remote.self.go" else "remote.qr.make"),
                        Modifier.heightIn(min = 40.dp), state.stage == ShareState.Stage.Choose) { onMake() }
                }
            }
            ShareState.Stage.Shown -> {
                // Draws the QR code at 250 dp. Its link is set in shareSheetMake before the stage
                // becomes Shown.
                QrImage(state.link, Modifier.padding(top = 16.dp).size(250.dp))
                // The live expiry clock — turns amber at the last 10 seconds.
                val remaining = maxOf(0L, (state.until - state.now + 999) / 1000)
                // Minutes and zero-padded seconds: 125 s is shown as "2:05".
                BasicText(
                    L10n.f("remote.qr.left", "%d:%02d".format(remaining / 60, remaining % 60)),
                    Modifier.padding(top = 10.dp),
                    TextStyle(
                        color = if (remaining <= 10) Mtc.amberText else Mtc.deep,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    ),
                )
                BasicText(
                    L10n.t("remote.qr.hint"), Modifier.padding(top = 6.dp),
                    TextStyle(color = Mtc.muted, fontSize = 12.5.sp, textAlign = TextAlign.Center),
                )
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Spinner(color = Mtc.light)
                    BasicText(L10n.t("share.waiting"), Modifier.padding(start = 8.dp), Muted)
                }
                // The Shown actions: copy the link, send it, or cancel.
                Row(Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top) {
                    // Puts the link on the clipboard as plain text and confirms with a short
                    // toast.
                    SmallButton(L10n.t("remote.qr.copy"), Modifier.heightIn(min = 40.dp)) {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("MTC NP2900W", state.link))
                        Toast.makeText(context, L10n.t("remote.qr.copied"), Toast.LENGTH_SHORT).show()
                    }
                    // Hands the link to the system share chooser.
                    SmallButton(L10n.t("share.send"), Modifier.heightIn(min = 40.dp)) {
                        shareLink(context, state)
                    }
                    SmallButton(L10n.t("remote.cancel"), Modifier.heightIn(min = 40.dp)) { onClose() }
                }
            }
            // The new-code button calls onMake again, which makes a fresh invitation for the
            // current st.dur.
            ShareState.Stage.Expired -> {
                BasicText(L10n.t("remote.qr.expired"), Modifier.padding(top = 18.dp),
                    TextStyle(color = Mtc.amberText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                Row(Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.Top) {
                    // Closing here sends no withdraw, because the stage is not Shown.
                    SmallButton(L10n.t("dlg.close"), Modifier.heightIn(min = 40.dp)) { onClose() }
                    SmallButton(L10n.t("remote.qr.new"), Modifier.heightIn(min = 40.dp)) { onMake() }
                }
            }
            // For self it shows a fixed done text; otherwise it shows the joiner's name set by the
            // poll.
            ShareState.Stage.Joined -> {
                BasicText("✓", Modifier.padding(top = 14.dp),
                    TextStyle(color = Mtc.good, fontSize = 40.sp, fontWeight = FontWeight.Bold))
                BasicText(
                    if (state.self) L10n.t("remote.self.done") else L10n.f("share.joined", state.joined),
                    Modifier.padding(top = 4.dp),
                    TextStyle(color = Mtc.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center),
                )
                BasicText(
                    L10n.f("share.joined.for", state.joinedFor), Modifier.padding(top = 4.dp),
                    TextStyle(color = Mtc.muted, fontSize = 13.sp, textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(16.dp))
                // Done calls the caller's dismiss directly, without the withdraw check, because at
                // this stage the code has already been used.
                SmallButton(L10n.t("remote.done"), Modifier.heightIn(min = 40.dp)) { onDone() }
            }
        }
    }
}

// Opens the system chooser to share the link; failures are ignored.
private fun RowScope.shareLink(context: Context, state: ShareState) {
    // The chooser gets an ACTION_SEND text intent with the link and no title.
    runCatching {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, state.link),
                null,
            ),
        )
    }
}

@Composable
fun QrImage(text: String, modifier: Modifier = Modifier) {
    // The matrix is encoded again only when the text changes, not on every redraw.
    val matrix = remember(text) { QrCodes.encode(text) }
    val background = Color.White
    val foreground = Color.Black
    Canvas(modifier.background(background)) {
        // Quiet zone of four modules on each side, code centred in the canvas.
        val quiet = 4
        // Example: a 25×25 matrix gives 33 modules. On a 660 px square canvas each module is 20
        // px, and the code starts 80 px in on each axis.
        val modules = matrix.size + quiet * 2
        // The module size is a float and is not rounded, so the code fills the shorter side
        // exactly.
        val module = min(size.width, size.height) / modules
        val xOffset = (size.width - module * modules) / 2f + quiet * module
        val yOffset = (size.height - module * modules) / 2f + quiet * module
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                // Only dark modules are drawn; light modules are the white background. The extra
                // 0.5 px on each square overlaps its neighbours so no hairline seams show between
                // adjacent squares.
                if (matrix[x, y]) {
                    drawRect(foreground, topLeft = Offset(xOffset + x * module, yOffset + y * module), size = Size(module + 0.5f, module + 0.5f))
                }
            }
        }
    }
}

private fun updateInfo(state: androidx.compose.runtime.MutableState<RmInfo>, info: RmInfo) { state.value = info }
private fun updateText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun updateLong(state: MutableLongState, value: Long) { state.longValue = value }
