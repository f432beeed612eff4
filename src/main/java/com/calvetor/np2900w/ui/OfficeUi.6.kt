package com.calvetor.np2900w.ui

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.core.RemoteBook

/** A compact two-state switch with a caption under it; dimmed and not clickable while busy. */
@Composable
private fun Toggle(on: Boolean, busy: Boolean, onChange: (Boolean) -> Unit) {
    // A tap reports the opposite of on; the switch keeps no state, so the caller must pass the new
    // value back.
    Column(
        Modifier
            .padding(start = 12.dp)
            .alpha(if (busy) 0.5f else 1f)
            .clickable(enabled = !busy, onClick = { onChange(!on) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 13dp radius is half the 26dp height, giving a pill; the 20dp knob plus 3dp padding
        // each side fills that height.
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
    // Cancel has no listener, so it only dismisses and then never runs.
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
    // One-element array so the click listener can store the choice; it also starts the item
    // unticked, and the positive button reads it when pressed.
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
    val existing = RemoteBook.bySerial(serial)
    // The null check runs first, so lost and expired are read only on a found entry; expiry is
    // judged against the device clock at call time.
    return existing == null || existing.lost || existing.expired(System.currentTimeMillis())
}
