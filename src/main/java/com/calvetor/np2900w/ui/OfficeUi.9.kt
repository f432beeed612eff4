package com.calvetor.np2900w.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small muted text shared by the progress and waiting lines.
 */
private val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)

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
    val shape = RoundedCornerShape(16.dp)
    // Read during composition so the click handlers below can reach the clipboard and show a
    // toast.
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
            // Choose and Making share one layout, so the duration choice and any error stay
            // visible while the link is being made.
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
                // Each row writes its code (1–4) into state.dur on tap, and the key is only the
                // label, so the codes must stay in step with whatever reads dur.
                listOf(1 to "remote.dur.15m", 2 to "remote.dur.1h",
                       3 to "remote.dur.1month", 4 to "remote.dur.forever").forEach { (code, key) ->
                    Row(Modifier.fillMaxWidth().clickable { state.dur = code }
                        .padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(18.dp).border(1.6.dp, Mtc.purple, CircleShape),
                            contentAlignment = Alignment.Center) {
                            // Only the row whose code equals state.dur gets the dot, so a dur
                            // outside 1..4 shows no selection.
                            if (state.dur == code) Box(Modifier.size(9.dp).background(Mtc.purple, CircleShape))
                        }
                        BasicText(L10n.t(key), Modifier.padding(start = 10.dp),
                            TextStyle(color = Mtc.ink, fontSize = 14.sp))
                    }
                }
                // The error line takes no space when there is no message.
                if (state.message.isNotEmpty())
                    BasicText(state.message, Modifier.fillMaxWidth().padding(top = 6.dp),
                        TextStyle(color = Mtc.bad, fontSize = 12.5.sp))
                Row(Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The spinner and progress text appear only while Making.
                    if (state.stage == ShareState.Stage.Making) {
                        Spinner()
                        BasicText(L10n.t(if (state.self) "remote.self.adding" else "share.making"),
                            style = Muted)
                    }
                    SmallButton(L10n.t("remote.cancel"), Modifier.heightIn(min = 40.dp)) { onClose() }
                    // The Make button's third argument is true only in Choose, unlike Cancel,
                    // which gets no such argument.
                    SmallButton(L10n.t(if (state.self) "remote.self.go" else "remote.qr.make"),
                        Modifier.heightIn(min = 40.dp), state.stage == ShareState.Stage.Choose) { onMake() }
                }
            }
            ShareState.Stage.Shown -> {
                QrImage(state.link, Modifier.padding(top = 16.dp).size(250.dp))
                // The live expiry clock — turns amber at the last 10 seconds.
                val remaining = maxOf(0L, (state.until - state.now + 999) / 1000)
                // Minutes are unpadded and never roll into hours, so 3,600 seconds shows as
                // "60:00". The amber threshold includes 0.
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
                    SmallButton(L10n.t("remote.qr.copy"), Modifier.heightIn(min = 40.dp)) {
                        // Puts the same link the QR code encodes on the clipboard, then confirms
                        // with a short toast.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("MTC NP2900W", state.link))
                        Toast.makeText(context, L10n.t("remote.qr.copied"), Toast.LENGTH_SHORT).show()
                    }
                    SmallButton(L10n.t("share.send"), Modifier.heightIn(min = 40.dp)) {
                        sendShareLink(this, context, state)
                    }
                    SmallButton(L10n.t("remote.cancel"), Modifier.heightIn(min = 40.dp)) { onClose() }
                }
            }
            ShareState.Stage.Expired -> {
                BasicText(L10n.t("remote.qr.expired"), Modifier.padding(top = 18.dp),
                    TextStyle(color = Mtc.amberText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                Row(Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                    verticalAlignment = Alignment.Top) {
                    SmallButton(L10n.t("dlg.close"), Modifier.heightIn(min = 40.dp)) { onClose() }
                    // A new link goes through the same onMake as the first, and Close leaves
                    // through onClose.
                    SmallButton(L10n.t("remote.qr.new"), Modifier.heightIn(min = 40.dp)) { onMake() }
                }
            }
            ShareState.Stage.Joined -> {
                BasicText("✓", Modifier.padding(top = 14.dp),
                    TextStyle(color = Mtc.good, fontSize = 40.sp, fontWeight = FontWeight.Bold))
                BasicText(
                    if (state.self) L10n.t("remote.self.done") else L10n.f("share.joined", state.joined),
                    Modifier.padding(top = 4.dp),
                    TextStyle(color = Mtc.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center),
                )
                // state.joinedFor fills this line in both the self and the shared case.
                BasicText(
                    L10n.f("share.joined.for", state.joinedFor), Modifier.padding(top = 4.dp),
                    TextStyle(color = Mtc.muted, fontSize = 13.sp, textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(16.dp))
                // Done is the only action here and calls onDone, not onClose.
                SmallButton(L10n.t("remote.done"), Modifier.heightIn(min = 40.dp)) { onDone() }
            }
        }
    }
}
