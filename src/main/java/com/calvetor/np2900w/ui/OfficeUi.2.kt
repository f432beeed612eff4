package com.calvetor.np2900w.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.RmDone
import com.calvetor.np2900w.core.RmInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private suspend fun remoteOfficeCardAsk(serial: String, asking: MutableState<Boolean>, info: MutableState<RmInfo?>, at: MutableLongState, error: MutableState<String>, probe: Boolean = false) {
    if (asking.value) return // a lookup is already running
    asking.value = true
    try {
        val (rmInfo, rmDone) = Driver.office(serial) { client -> client.rmGet(probe) }
        // Info, timestamp and error change only on success, so a failure keeps the last good info.
        // With no RmDone at all, code 1 is shown.
        if (rmInfo != null) { info.value = rmInfo; at.longValue = System.currentTimeMillis(); error.value = "" }
        else error.value = rmDone?.message?.takeIf { it.isNotEmpty() } ?: rmText(rmDone?.code ?: 1)
    } catch (transport: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops. Otherwise the Exception branch
        // below would catch it and report the office as lost.
        throw transport
    } catch (transport: Exception) {
        error.value = L10n.t("remote.office.lost")
    } finally {
        // Cleared in finally so a failed or cancelled lookup never leaves the guard stuck and
        // blocking later lookups.
        asking.value = false
    }
}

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
        // Reached after success or refusal, not after cancellation, which leaves busy set.
        busy.value = false
        // Re-reads the state even after a refusal, so the card shows what the office really holds.
        remoteOfficeCardAsk(serial, asking, info, at, error)
        Driver.io { runBlocking { remoteOfficeCardActRetry() } }
    }
}

private fun remoteOfficeCardSwitch(context: Context, busy: MutableState<Boolean>, scope: CoroutineScope, serial: String, error: MutableState<String>,
    asking: MutableState<Boolean>, info: MutableState<RmInfo?>, at: MutableLongState, wiping: MutableState<Boolean>, want: Boolean) {
    if (want) confirm(context, L10n.t("remote.office.title"), L10n.t("remote.confirm.on"), L10n.t("remote.turnon")) {
        busy.value = true
        remoteOfficeCardAct(scope, serial, error, busy, asking, info, at, "on") { rmOn(it) }
    } else askOff(context) { wipe ->
        busy.value = true
        wiping.value = false
        remoteOfficeCardAct(scope, serial, error, busy, asking, info, at, if (wipe) "off+wipe" else "off") { client -> rmOff(client, wipe) }
    }
}

private fun remoteOfficeCardToggle(scope: CoroutineScope, expanded: MutableState<Boolean>, serial: String, asking: MutableState<Boolean>,
    info: MutableState<RmInfo?>, at: MutableLongState, error: MutableState<String>) {
    expanded.value = !expanded.value
    // Collapsing never triggers a lookup.
    if (expanded.value) scope.launch { remoteOfficeCardAsk(serial, asking, info, at, error) }
}

private fun remoteOfficeCardRefresh(scope: CoroutineScope, armed: MutableState<Boolean>, serial: String, asking: MutableState<Boolean>,
    info: MutableState<RmInfo?>, at: MutableLongState, error: MutableState<String>) {
    armed.value = false
    scope.launch { remoteOfficeCardAsk(serial, asking, info, at, error) }
}
