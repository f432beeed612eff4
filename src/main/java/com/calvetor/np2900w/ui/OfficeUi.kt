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
import com.calvetor.np2900w.core.RmDone
import com.calvetor.np2900w.core.RmInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val Muted = TextStyle(color = Mtc.Muted, fontSize = 12.sp)
private val Ink = Color(0xFF2A2A2A)

// Maps a remote result code to its localized message.
fun rmText(code: Int): String = L10n.t(
    when (code) {
        2 -> "remote.err.face"
        3 -> "remote.err.nodevice"
        4 -> "remote.err.notime"
        5 -> "remote.err.off"
        // Any code not listed falls back to the generic error.
        6 -> "remote.full"
        else -> "remote.err.bad"
    }
)

// The board counts as the office printer only when it is reached on the local network,
// offers remote printing and is the printer chosen in the settings.
fun officePrinter(b: BoardInfo?): BoardInfo? {
    if (b != null && !b.viaRemote && !b.viaDirectAp && b.ip.isNotEmpty() && b.remoteOn != null
        && b.serial.equals(Driver.settings.printerSerial, ignoreCase = true)
    ) {
        return b
    }
    return null
}

@Composable
fun RemoteOfficeCard(b: BoardInfo, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val serial = b.serial
    // Only info and at reset when the serial changes; error, busy and the other flags carry over.
    val info = remember(serial) { mutableStateOf<RmInfo?>(null) }
    val at = remember(serial) { mutableLongStateOf(0L) }      // last remote query (ms)
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val active = remember { mutableStateOf(false) }
    val startSheet = remember { mutableStateOf(false) }
    val retryFresh = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }

    // A query never overlaps another: a call made while one is running returns at once unless
    // forced. A failed query keeps the last info and its time.
    suspend fun ask(force: Boolean = false) {
        if (asking.value && !force) return
        asking.value = true
        runCatching { remote(serial).info() }
            .onSuccess {
                info.value = it
                at.longValue = System.currentTimeMillis()
            }
            .onFailure { error.value = L10n.t("remote.err.bad") }
        asking.value = false
    }

    fun act(what: String, block: suspend (NplClient) -> RmDone) {
        scope.launch {
            busy.value = true; error.value = ""
            try {
                val r = block(remote(serial))
                if (!r.ok) error.value = rmText(r.code)
            } catch (e: Exception) { error.value = L10n.t("remote.err.bad") }
            // Runs after every action, failed or not, so the card shows the remote's own state.
            ask(force = true)
            busy.value = false
        }
    }

    // Refresh the remote state every five seconds.
    LaunchedEffect(serial) {
        while (true) {
            ask()
            delay(5_000)
        }
    }

    val confirm: (Boolean) -> Unit = { join ->
        active.value = true
        scope.launch {
            busy.value = true; error.value = ""
            try {
                val c = remote(serial)
                val q = c.quote()
                if (!q.ok) {
                    error.value = rmText(q.code)
                    // A refused quote may still carry the current remote state under "info", so
                    // the card is updated without a second query.
                    val qj = q.raw.getAsJsonObject()
                    if (qj.has("info")) {
                        info.value = RmInfo.parse(qi(qj, "info"))
                        at.longValue = System.currentTimeMillis()
                    }
                } else {
                    val i = c.info()
                    // A busy remote is taken over only when joining.
                    if (!i.free && !join) {
                        error.value = L10n.t("remote.err.busy")
                    } else {
                        com.calvetor.np2900w.app.WakeService.arm(ctx, serial)
                        val r = c.start(join)
                        if (r.ok) {
                            // Clears the query guard so the next poll is not skipped after the
                            // session starts.
                            asking.value = false
                            com.calvetor.np2900w.app.Driver.mode = com.calvetor.np2900w.app.Driver.Mode.PROXY
                            com.calvetor.np2900w.app.Driver.remoteSerial = serial
                            com.calvetor.np2900w.app.Driver.remoteCommands = c
                        } else {
                            error.value = rmText(r.code)
                        }
                    }
                }
            } catch (e: Exception) { error.value = L10n.t("remote.err.bad") }
            busy.value = false
        }
    }
    val start: () -> Unit = {
        startSheet.value = true
        retryFresh.value = false
    }
    val cancel: () -> Unit = {
        active.value = true
        scope.launch {
            runCatching { remote(serial).cancel() }
                .onFailure { error.value = L10n.t("remote.err.bad") }
            // Cleared whether or not the cancel succeeded; the unforced refresh is skipped if a
            // query is already running.
            active.value = false
            ask()
        }
    }
    val retry: () -> Unit = {
        startSheet.value = true
        retryFresh.value = true
    }

    OfficeCard(
        b, info.value, error.value, busy.value, active.value,
        System.currentTimeMillis() - at.longValue,
        modifier, confirm, start, cancel, retry,
        ::act
    )
    if (startSheet.value) {
        ShareSheet(
            b,
            retryFresh.value,
            {
                startSheet.value = false
                scope.launch { ask(force = true) }
            }
        )
    }
}
