package com.calvetor.np2900w.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.calvetor.np2900w.app.Settings
import com.calvetor.np2900w.core.BoardInfo

// ───────────────────────── Settings (notifications) ─────────────────────────

private val Body  = TextStyle(color = Mtc.ink, fontSize = 13.sp)
internal val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)

private val H1       = TextStyle(color = Mtc.deep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

private fun notifyOnPrintEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setNotifyOnPrintEnabled(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun openOnPrintEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setOpenOnPrintEnabled(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun overlayGranted(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setOverlayGranted(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun observeSettingsLifecycle(
    lifecycle: androidx.lifecycle.Lifecycle,
    context: android.content.Context,
    settings: Settings,
    overlay: MutableState<Boolean>,
    openOnPrint: MutableState<Boolean>,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // Re-check the overlay permission on resume; "open on print" cannot stay on without it.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-read on every resume, since the permission can change while the app is away,
                // for example on the overlay settings screen.
                setOverlayGranted(overlay, android.provider.Settings.canDrawOverlays(context))
                if (!overlayGranted(overlay) && openOnPrintEnabled(openOnPrint)) {
                    setOpenOnPrintEnabled(openOnPrint, false)
                    // Clear the persisted value as well, so later print handling does not act on a
                    // setting the UI shows as off.
                    settings.openOnPrint = false
                }
            }
        }
    lifecycle.addObserver(observer)
    // Detach when the effect leaves composition so the observer does not outlive this screen.
    return effect.onDispose { lifecycle.removeObserver(observer) }
}

/** What the input boxes display: the last value persisted to the device, or the host-side value. */
private fun shownShift(
    info: BoardInfo?,
    s: Settings,
): Pair<Double, Double> =
    info?.cal?.let { it.x / 100.0 to it.y / 100.0 } ?: (s.shiftXMm to s.shiftYMm)

private fun shiftValue(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value

private fun flagEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

internal fun setFlagEnabled(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun dialogShown(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setDialogShown(
    enabled: MutableState<Boolean>,
    value: Boolean,
) {
    enabled.value = value
}

private fun sliderIndex(enabled: MutableIntState): Int = enabled.intValue

private fun textValue(state: MutableState<String>): String = state.value

private fun openPrintSettings(
    scope: ColumnScope,
    context: android.content.Context,
) {
    runCatching {
        // NEW_TASK lets this start from a non-Activity context. A missing settings activity is
        // ignored.
        context.startActivity(
            Intent(android.provider.Settings.ACTION_PRINT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

@Composable
private fun settingsCardContent(
    settings: Settings,
    context: android.content.Context,
    notifyOnPrint: MutableState<Boolean>,
    openOnPrint: MutableState<Boolean>,
    hasOverlay: MutableState<Boolean>,
    scope: ColumnScope,
) {
    BasicText(L10n.t("settings.app"), Modifier.padding(bottom = 4.dp), H1)
    BasicText(L10n.t("settings.notify"), Modifier.padding(bottom = 2.dp), Body)
    // Both radios share one boolean. Choosing "error" stores false.
    Radio(L10n.t("settings.notify.print"), notifyOnPrintEnabled(notifyOnPrint)) {
        setNotifyOnPrintEnabled(notifyOnPrint, true)
        settings.notifyOnPrint = true
    }
    Radio(L10n.t("settings.notify.error"), !notifyOnPrintEnabled(notifyOnPrint)) {
        setNotifyOnPrintEnabled(notifyOnPrint, false)
        settings.notifyOnPrint = false
    }

    Row(
        Modifier
            .padding(top = 10.dp)
            .clickable {
                // Turning off needs both the stored flag and the permission. With the flag set but
                // the permission missing, a tap keeps the flag on and opens the permission screen
                // again, so the box and the stored setting stay in step.
                if (openOnPrintEnabled(openOnPrint) && overlayGranted(hasOverlay)) {
                    setOpenOnPrintEnabled(openOnPrint, false)
                    settings.openOnPrint = false
                } else {
                    setOpenOnPrintEnabled(openOnPrint, true)
                    settings.openOnPrint = true
                    // The flag is saved before permission is granted. The ON_RESUME observer
                    // clears it again if the user comes back without granting.
                    if (!overlayGranted(hasOverlay)) {
                        // The package URI opens this app's own overlay page. If no activity
                        // handles the intent, the failure is swallowed and nothing opens.
                        runCatching {
                            context.startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.packageName),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box reads as checked only when the permission is also granted. A stored true without
        // it shows unchecked until resume re-checks it.
        CheckBox(openOnPrintEnabled(openOnPrint) && overlayGranted(hasOverlay))
        BasicText(L10n.t("settings.openonprint"), Modifier.padding(start = 8.dp), Body)
    }
    BasicText(
        L10n.t("settings.openonprint.note"),
        Modifier.padding(start = 24.dp, top = 2.dp),
        Muted,
    )
}
