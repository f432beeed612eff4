package com.calvetor.np2900w.ui

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.Severity

/** Map a driver [Severity] onto the screen's hero mode. */
private fun heroOf(severity: Severity): HeroMode = when (severity) {
    // The when has no else branch, so adding a Severity value will not compile until it is mapped
    // here.
    Severity.Ok -> HeroMode.Ready
    Severity.Busy -> HeroMode.Printing
    Severity.Info -> HeroMode.Waiting
    Severity.Attention -> HeroMode.Attention
    Severity.Error -> HeroMode.Error
}

/** The small ✕ that forgets the paired printer. */
@Composable
private fun ForgetButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(start = 16.dp)
            .size(24.dp)
            .border(1.1.dp, Mtc.purple, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = L10n.t("printer.forget") },
        contentAlignment = Alignment.Center,
    ) {
        // The 8dp canvas sits centred in the 24dp ring. Each line runs corner to corner, and the
        // two form the ✕.
        Canvas(Modifier.size(8.dp)) {
            // drawLine takes pixels, so the 1.5dp stroke is converted inside the draw scope.
            val s = 1.5.dp.toPx()
            drawLine(Mtc.purple, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = s, cap = StrokeCap.Round)
            drawLine(Mtc.purple, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = s, cap = StrokeCap.Round)
        }
    }
}

/**
 * Forgetting runs only after Yes. The null listener on No just dismisses the dialog.
 */
private fun confirmForget(ctx: Context, name: String) {
    AlertDialog.Builder(ctx)
        .setTitle(L10n.t("printer.forget"))
        .setMessage(L10n.f("printer.forget.ask", name))
        .setPositiveButton(L10n.t("common.yes")) { _, _ -> Driver.io { Driver.forget() } }
        .setNegativeButton(L10n.t("common.no"), null)
        .show()
}

// ─── Spec card ────────────────────────────────────
@Composable
private fun SpecCard(
    modifier: Modifier,
    title: String,
    icon: @Composable () -> Unit,
    rows: @Composable ColumnScope.() -> Unit,
) {
    // Background and border share the 12dp shape so the fill stays inside the rounded outline.
    // Padding comes last, so it insets content within the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.2.dp, Mtc.cardLine, RoundedCornerShape(12.dp))
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            BasicText(
                title, modifier = Modifier.padding(start = 8.dp),
                style = TextStyle(color = Mtc.deep, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Rows run in this ColumnScope, so they stack under the header in the same column.
        rows()
    }
}
