package com.calvetor.np2900w.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemoteRefusedException
import com.calvetor.np2900w.core.RemoteVerdict
import com.calvetor.np2900w.core.RemoteWire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Asks the board's office for an invitation and shows it, or takes it for this device.
private fun shareSheetMake(scope: CoroutineScope, st: ShareState, info: BoardInfo) {
    st.stage = ShareState.Stage.Making
    // Clears any message from an earlier attempt before the request starts.
    st.message = ""
    scope.launch {
        try {
            val (inv, err) = Driver.office(info.serial) { client -> client.rmInvite(st.dur) }
            if (inv == null) {
                // With no error object, code 1 is used for the message.
                st.message = rmText(err?.code ?: 1)
                st.stage = ShareState.Stage.Choose
                return@launch
            }
            val invite = RemoteWire.Invite(inv.id, inv.key, inv.code)
            st.link = invite.webLink
            st.code4 = inv.code.copyOf(4)
            // lifeS is in seconds: a lifetime of 600 gives now plus 600000 ms.
            st.until = System.currentTimeMillis() + inv.lifeS * 1000L
            Log.info("remote office: an invitation of ${info.serial} for duration ${st.dur}, alive ${inv.lifeS} s")
            if (!st.self) {
                st.stage = ShareState.Stage.Shown
            } else {
                // The invitation is meant for this very device: take it right away.
                takeOwn(info, invite, st)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a closed sheet ends the coroutine instead of showing the
            // lost-office message.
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
    val name = Driver.directory.nameOf(info.serial, info)
    // Keyed on st, scope and info so the callback never captures a stale sheet state.
    val onMake = remember(st, scope, info) { { shareSheetMake(scope, st, info) } }
    val onClose = remember(st, info, dismiss) { { shareSheetClose(st, dismiss, info) } }
    ShareCard(name, st, onMake, onClose, dismiss)
}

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
    // Reached only after a failed join, since success returns early; the error message set above
    // stays visible on the choose stage.
    st.stage = ShareState.Stage.Choose
}
