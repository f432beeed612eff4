package com.calvetor.np2900w.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint", "detekt", "UNUSED", "FunctionName", "ClassName")
internal object ComposableSingletonsPrinterScreen {
    val lambda562223215: @Composable () -> Unit = { WifiGlyph() }

    val lambda849303735: @Composable ColumnScope.() -> Unit = { CloudRows() }

    val lambda1484316454: @Composable () -> Unit = { CloudGlyph(size = 16.dp, tint = Mtc.purple) }

    val lambda1182198350: @Composable () -> Unit = { PrinterGlyph(size = 16.dp, tint = Mtc.purple) }

    /**
     * Builds the cloud SpecCard from the glyph and rows fields above, so only the modifier varies
     * per call and the other pieces are shared.
     */
    val lambda2089983020: @Composable (modifier: Modifier) -> Unit = { m: Modifier ->
        SpecCard(modifier = m, label = L10n.t("spec.cloud"), glyph = lambda1484316454, content = lambda849303735)}
}
