package com.calvetor.np2900w.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.QrCodes
import com.calvetor.np2900w.core.RemoteBusyException
import com.calvetor.np2900w.core.RemoteNplLink
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemoteRefusedException
import com.calvetor.np2900w.core.RemoteVerdict
import com.calvetor.np2900w.core.RemoteWire
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "join a printer" flow: takes an invitation (scanned, pasted, read from a picture
 * or handed over as a link), classifies it with [RemoteWire], and joins the printer
 * through [Driver.join], reporting the outcome in [message].
 */
class JoinFlow(private val scope: CoroutineScope) {
    enum class Stage { Choose, Paste, Confirm, Joining, Done, Failed }
    var open by mutableStateOf(false); internal set
    var stage by mutableStateOf(Stage.Choose); internal set
    var message by mutableStateOf(""); internal set          // status text shown in the dialog
    var scanning by mutableStateOf(false)
    var scanNote by mutableStateOf<String?>(null)
    var pasted by mutableStateOf("")
    private var pending: RemoteWire.Invite? = null

    /**
     * Clears the paste text and the notes but not pending, which only close clears.
     */
    fun start() { open = true; stage = Stage.Choose; message = ""; scanNote = null; pasted = "" }
    /**
     * Dropping pending makes a later confirm do nothing until a new link is offered.
     */
    fun close() { open = false; scanning = false; pending = null }

    /**
     * Switches to the paste stage and reads the clipboard once, on the user's request.
     * The clipboard text is kept only when it holds an invitation.
     */
    fun paste(ctx: Context) {
        stage = Stage.Paste; message = ""
        // Any failure reading the clipboard, including a clip with no items, gives null and leaves
        // pasted unchanged.
        val text = runCatching {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()
        }.getOrNull()
        // Text that is not an invitation is ignored, so pasted keeps its previous value, which
        // start clears.
        if (text != null && RemoteWire.parseInvite(text) != null) pasted = text.trim()
    }

    /** An invitation arrived as a link: it is held for [confirm] instead of being joined at once. */
    fun offerLink(text: String) {
        open = true; scanning = false
        when (RemoteWire.classify(text)) {
            // Nothing is joined here; confirm joins the held invitation.
            RemoteWire.Scan.Invite -> { pending = RemoteWire.parseInvite(text); stage = Stage.Confirm; message = "" }
            RemoteWire.Scan.BrokenInvite -> { stage = Stage.Failed; message = L10n.t("scan.broken") }
            RemoteWire.Scan.NotOurs -> { stage = Stage.Failed; message = L10n.t("remote.paste.bad") }
        }
    }

    /** Handles the codes read out of a stored picture; the first one found is used. */
    fun picture(found: List<String>?) {
        open = true; scanning = false
        // A null list and an empty list both mean no code was found.
        if (found == null) { stage = Stage.Failed; message = L10n.t("scan.noqr"); return }
        val text = found.firstOrNull()
        if (text == null) { stage = Stage.Failed; message = L10n.t("scan.noqr"); return }
        // Only the first code is checked; later codes are ignored even if one of them is an
        // invitation.
        if (RemoteWire.parseInvite(text) != null) { join(RemoteWire.parseInvite(text)!!); return }
        if (RemoteWire.classify(text) == RemoteWire.Scan.BrokenInvite) { stage = Stage.Failed; message = L10n.t("scan.broken") }
        else { stage = Stage.Failed; message = L10n.t("scan.notours") }
    }

    /** A code arrived from the camera. Returns true when it was an invitation and joining has started. */
    fun scanned(text: String): Boolean = when (RemoteWire.classify(text)) {
        // The camera stops once a valid invitation is read.
        RemoteWire.Scan.Invite -> { scanning = false; join(RemoteWire.parseInvite(text)!!); true }
        // Broken or foreign codes only set a note; scanning stays on so the camera can read
        // another code.
        RemoteWire.Scan.BrokenInvite -> { scanNote = L10n.t("scan.broken"); false }
        RemoteWire.Scan.NotOurs -> { scanNote = L10n.t("scan.notours"); false }
    }

    fun addPasted() {
        val inv = RemoteWire.parseInvite(pasted)
        if (inv == null) {
            // Only the message changes; the stage stays on Paste so the text can be corrected.
            message = if (RemoteWire.classify(pasted) == RemoteWire.Scan.BrokenInvite)
                L10n.t("scan.broken") else L10n.t("remote.paste.bad")
            return
        }
        join(inv)
    }

    /**
     * Does nothing when no link invitation is held.
     */
    fun confirm() { val p = pending ?: return; join(p) }

    private fun join(inv: RemoteWire.Invite) {
        // The stage is set to Joining before the coroutine starts, so the dialog shows progress at
        // once.
        open = true; stage = Stage.Joining; message = ""
        scope.launch {
            // Cancellation is rethrown before the generic catch, so a cancelled scope never shows
            // a failure message.
            try {
                val p = Driver.join(inv)
                // A printer with an empty name is shown by its serial.
                val name = p.name.ifEmpty { p.serial }
                message = L10n.f("remote.join.ok", name, RemoteText.until(p.until, p.printerNow))
                stage = Stage.Done
            } catch (e: CancellationException) { throw e }
            // The message key is chosen by the kind of failure, and for a refusal by the printer's verdict.
            catch (e: Exception) {
                // The log keeps the full failure description; the user sees only the mapped text.
                Log.info("remote: the invitation was not taken - ${RemoteNplLink.describe(e)}")
                message = L10n.t(when (e) {
                    is RemoteRefusedException -> when (e.welcome.verdict) {
                        RemoteVerdict.BadInvite -> "remote.join.badinvite"
                        RemoteVerdict.Full -> "remote.join.full"
                        RemoteVerdict.Off -> "remote.join.off"
                        RemoteVerdict.Blocked -> "remote.join.blocked"
                        RemoteVerdict.NoTime -> "remote.join.notime"
                        else -> "remote.join.refused"
                    }
                    is RemoteOfflineException -> "remote.join.offline"
                    is RemoteBusyException -> "remote.join.notime"
                    else -> "remote.join.unreachable"
                })
                stage = Stage.Failed
            }
        }
    }
}

/** The app's join flow, run on the driver's scope so a join outlives the screen that started it. */
fun Join(): JoinFlow = JoinFlow(Driver.scope)

/** Every QR text in the picture at [uri], or null when it cannot be read as a picture. Blocking:
 *  call from IO. The picture is decoded at no more than about [QrCodes.MAX_SIDE] on its long side. */
fun readPicture(ctx: Context, uri: Uri): List<String>? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= QrCodes.MAX_SIDE) sample *= 2
    val bmp = ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    QrCodes.read(px, bmp.width, bmp.height)
}.getOrNull()
