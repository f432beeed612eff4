/*
 * Draws the screens for joining by an invitation, with every piece of state kept in a JoinFlow.
 * JoinDialog picks what to show from join.open, join.scanning and join.stage, and its buttons only
 * call into JoinFlow or set its fields. Setting scanning swaps the stage dialog for ScanScreen.
 * ScanScreen asks for the camera permission, binds a CameraX image analysis to the lifecycle and
 * passes each frame's luminance plane to QrCodes.readFrame. A decoded text goes to
 * JoinFlow.scanned on the main thread. Way, Note and Buttons are small pieces that the stage
 * screens share.
 */
package com.calvetor.np2900w.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.calvetor.np2900w.core.QrCodes
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The join dialog over [join]: choose how the invitation comes (camera, a picture of its QR, a
 * pasted link), then confirm, wait and read the outcome. [onPickPicture] opens the picture
 * picker, whose result goes to [JoinFlow.picture]. While [JoinFlow.scanning] the camera scan
 * screen shows instead.
 */
@Composable
fun JoinDialog(join: JoinFlow, onPickPicture: () -> Unit) {
    // Nothing is drawn while the flow is closed; open is read on every recomposition, so reopening
    // draws the dialog at whatever stage JoinFlow holds.
    if (!join.open) return
    // The scan screen replaces the stage dialog rather than stacking over it; once scanning goes
    // false, the next recomposition draws the stage dialog again.
    if (join.scanning) { ScanScreen(join, onPickPicture); return }
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    // Back or a tap outside closes the flow at every stage but Joining, so the dialog stays up
    // while a join is under way and its outcome can be shown.
    Dialog(onDismissRequest = { if (join.stage != JoinFlow.Stage.Joining) join.close() }) {
        // The card fills narrow screens but is capped at 440dp on wide ones.
        Column(Modifier.widthIn(max = 440.dp).fillMaxWidth().background(Color.White, shape)
            .border(1.2.dp, Mtc.cardLine, shape).padding(20.dp)) {
            BasicText(L10n.t("join.title"), style = TextStyle(color = Mtc.deep, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
            when (join.stage) {
                JoinFlow.Stage.Choose -> {
                    // Clearing scanNote first makes the scan screen open on the plain hint rather
                    // than on a note left from an earlier scan.
                    Way(L10n.t("scan.camera"), L10n.t("scan.camera.sub")) { join.scanNote = null; join.scanning = true }
                    Way(L10n.t("scan.image"), L10n.t("scan.image.sub"), onPickPicture)
                    Way(L10n.t("scan.paste"), L10n.t("scan.paste.sub")) { join.paste(ctx) }
                    BasicText(L10n.t("join.minute"), Modifier.padding(top = 10.dp), Muted)
                    Buttons { SmallButton(L10n.t("remote.cancel")) { join.close() } }
                }
                JoinFlow.Stage.Paste -> {
                    BasicText(L10n.t("remote.paste.hint"), Modifier.padding(top = 14.dp, bottom = 6.dp), TextStyle(color = Mtc.ink, fontSize = 13.sp))
                    Box(Modifier.fillMaxWidth().border(1.2.dp, Mtc.purple, RoundedCornerShape(9.dp)).padding(10.dp)) {
                        // Every edit is trimmed before it is stored, so spaces or a line break
                        // around a pasted link never reach addPasted, and a field holding only
                        // spaces stays empty.
                        BasicTextField(join.pasted, { join.pasted = it.trim() }, Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Mtc.ink, fontSize = 13.sp))
                    }
                    // Note draws nothing for an empty message, so the red line appears only once
                    // JoinFlow puts a message there.
                    Note(join.message, Mtc.bad)
                    Buttons {
                        SmallButton(L10n.t("remote.cancel")) { join.close() }
                        // Add is enabled only when the trimmed text is not empty.
                        SmallButton(L10n.t("remote.paste.add"), enabled = join.pasted.isNotEmpty()) { join.addPasted() }
                    }
                }
                JoinFlow.Stage.Confirm -> {
                    BasicText(L10n.t("join.ask"), Modifier.padding(top = 14.dp), TextStyle(color = Mtc.ink, fontSize = 14.sp))
                    BasicText(L10n.t("join.minute"), Modifier.padding(top = 6.dp), Muted)
                    Buttons {
                        SmallButton(L10n.t("remote.cancel")) { join.close() }
                        SmallButton(L10n.t("join.add")) { join.confirm() }
                    }
                }
                // This stage has no buttons and, with the dismiss guard above, cannot be closed,
                // so only JoinFlow moving the stage on leaves it.
                JoinFlow.Stage.Joining -> Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Spinner()
                    BasicText(L10n.t("remote.paste.joining"), Modifier.padding(start = 10.dp), Muted)
                }
                // Done and Failed share one screen; only the colour of the message tells them
                // apart, good for Done and bad for Failed.
                JoinFlow.Stage.Done, JoinFlow.Stage.Failed -> {
                    Note(join.message, if (join.stage == JoinFlow.Stage.Done) Mtc.good else Mtc.bad)
                    Buttons { SmallButton(L10n.t("dlg.close")) { join.close() } }
                }
            }
        }
    }
}

/** The camera scan screen: frames from the back camera are read for a QR code until
 *  [JoinFlow.scanned] takes one. Without the camera permission it says so, with the way to the
 *  settings and to a picture instead. */
@Composable
private fun ScanScreen(join: JoinFlow, onPickPicture: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The permission is checked once, when the screen first composes; after that only the
    // permission result or a failed camera bind changes allowed.
    var allowed by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Records that the permission request has been made or could not be made, so the effect does
    // not ask again each time it reruns.
    var asked by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it; asked = true }
    // The effect is keyed on allowed. When the permission is granted, the effect is disposed and
    // rerun, this time opening the camera. When a bind fails and allowed drops, the camera setup
    // is disposed and not tried again.
    DisposableEffect(allowed) {
        // If launching the request throws, asked is set anyway, so the screen settles on the
        // no-camera message instead of trying again on every rerun.
        if (!allowed && !asked) runCatching { ask.launch(Manifest.permission.CAMERA) }.onFailure { asked = true }
        // Starts true without the permission, so this run reads no frames; once it is true, frames
        // are ignored and a provider that arrives late is not bound.
        val done = AtomicBoolean(!allowed)
        // A single analysis thread handles frames one at a time, in order.
        val exec = Executors.newSingleThreadExecutor()
        // The provider arrives asynchronously, so it is kept in a holder that the disposal below
        // receives.
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()
        if (allowed) {
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener({
                // By the time the provider is ready, the effect may already be disposed or a code
                // accepted; then nothing is bound.
                if (done.get()) return@addListener
                // If the provider fails to load, the listener returns and allowed stays as it was,
                // so the frame stays empty.
                val p = runCatching { future.get() }.getOrNull() ?: return@addListener
                provider.element = p
                // KEEP_ONLY_LATEST drops frames that arrive while one is still being read, so a
                // slow decode never builds a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                // Runs on exec for each frame. The image is closed in the finally block whatever
                // happens, because CameraX hands over the next frame only after the current one is
                // closed.
                analysis.setAnalyzer(exec) { img ->
                    try {
                        if (!done.get()) {
                            // Plane 0 holds the luminance. Its row stride is passed along because
                            // a row in the buffer can be longer than the image width.
                            val plane = img.planes[0]
                            val y = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                            // A decoded text is posted to the main thread, where JoinFlow is
                            // touched. done is checked again there because several frames may
                            // decode before the first post runs. It is set only when scanned
                            // accepts the text, so a rejected code lets scanning go on.
                            QrCodes.readFrame(y, plane.rowStride, img.width, img.height)?.let { text ->
                                ContextCompat.getMainExecutor(ctx).execute { if (!done.get() && join.scanned(text)) done.set(true) }
                            }
                        }
                    } finally { img.close() }
                }
                // Binding to the composition's lifecycle owner makes the camera follow that
                // lifecycle. A failed bind sets allowed false and asked true, which shows the
                // no-camera message and reruns the effect without a new permission request.
                runCatching { p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis) }
                    .onFailure { allowed = false; asked = true }
            }, ContextCompat.getMainExecutor(ctx))
        }
        // The block's result is what Compose runs when this effect leaves or reruns; it receives
        // done, the analysis executor and the provider holder that this run created.
        ScanScreenDisposable(done, this, exec, provider)
    }
    // Dismissing leaves only the scan screen and returns to the stage dialog; the flow itself
    // stays open.
    Dialog(onDismissRequest = { join.scanning = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color(0xFF1A1A1A)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText(L10n.t("scan.title"), style = TextStyle(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
            // The 240dp frame is only an outline, since no camera preview is bound; it turns gray
            // without the permission.
            Box(Modifier.padding(top = 24.dp).size(240.dp).border(2.dp, if (allowed) Color.White else Mtc.gray, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center) {
                if (!allowed) BasicText(L10n.t("scan.nocamera"), Modifier.padding(16.dp),
                    TextStyle(color = Color.White, fontSize = 13.sp))
            }
            // A note from JoinFlow takes the place of the hint and is tinted busy; without a note
            // the white hint shows.
            BasicText(join.scanNote ?: L10n.t("scan.hint"), Modifier.padding(top = 12.dp),
                TextStyle(color = if (join.scanNote != null) Mtc.busy else Color.White, fontSize = 13.sp))
            Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The settings shortcut is offered only without the permission; runCatching keeps
                // a failed start of the settings screen from crashing the app.
                if (!allowed) SmallButton(L10n.t("scan.settings")) {
                    runCatching {
                        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.packageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // The scan screen is left first, so the picture's result comes back to the stage
                // dialog.
                SmallButton(L10n.t("scan.gallery")) { join.scanning = false; onPickPicture() }
                SmallButton(L10n.t("remote.cancel")) { join.scanning = false }
            }
        }
    }
}

/** One way to bring the invitation: a title over a muted line, the whole row tappable. */
@Composable
private fun Way(title: String, sub: String, onClick: () -> Unit) {
    // The border comes before clickable and the padding, so the tap area and its ripple cover the
    // whole outlined box, inner padding included.
    Column(Modifier.padding(top = 10.dp).fillMaxWidth().border(1.dp, Mtc.line, RoundedCornerShape(10.dp))
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp)) {
        BasicText(title, style = TextStyle(color = Mtc.deep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        BasicText(sub, Modifier.padding(top = 2.dp), Muted)
    }
}

/**
 * A coloured message line that draws nothing for an empty text, so callers can pass
 * JoinFlow.message at any stage.
 */
@Composable
private fun Note(text: String, color: Color) {
    if (text.isNotEmpty()) BasicText(text, Modifier.padding(top = 10.dp), TextStyle(color = color, fontSize = 13.sp))
}

/**
 * The dialog's button row, with buttons packed to the end, 10dp apart and 16dp below the content.
 */
@Composable
private fun Buttons(content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) { content() }
}
