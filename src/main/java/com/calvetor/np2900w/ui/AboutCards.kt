/*
 * Supplies a reusable block of about-screen content for a Compose column: a bold localized heading
 * with rows built from LIGHTS and a muted note, then a second heading with rows from KEY_ROWS.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AboutCards {
    /**
     * Typed as a ColumnScope extension lambda, so it can only be invoked inside a column's
     * content.
     */
    val lightsAndKey: @Composable ColumnScope.() -> Unit = {
            BasicText(L10n.t("about.lights"), Modifier.padding(bottom = 8.dp), style = TextStyle(Mtc.ink2, 13.sp, FontWeight.Bold))
            LightRows(LIGHTS)
            BasicText(L10n.t("about.lights.note"), Modifier.padding(top = 6.dp), style = Muted)
            BasicText(L10n.t("about.key"), Modifier.padding(top = 14.dp, bottom = 8.dp), style = TextStyle(Mtc.ink2, 13.sp, FontWeight.Bold))
            LightRows(KEY_ROWS)
        }
}
