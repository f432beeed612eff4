package com.calvetor.np2900w.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

private val Body = TextStyle(color = Mtc.ink, fontSize = 13.sp)
private val Muted = TextStyle(color = Mtc.muted, fontSize = 12.sp)

/** 状态灯：色点 + 两列说明并排。 */
@Composable
private fun LightRows(rows: List<Pair<Color, String>>) {
    rows.forEach { (color, key) ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The row aligns its children to the top, so the dot is pushed down 5dp to sit beside
            // the first line of text instead of the row's top edge.
            Canvas(Modifier.padding(top = 5.dp).size(10.dp)) { drawCircle(color) }
            // Each row key is a prefix: the strings table needs both a ".p" and a ".m" entry for
            // it. The two texts share the width left after the dot, 45% and 55%.
            BasicText(L10n.t("$key.p"), modifier = Modifier.weight(0.45f).padding(start = 10.dp, end = 8.dp), style = Body)
            BasicText(L10n.t("$key.m"), modifier = Modifier.weight(0.55f), style = Body)
        }
    }
}

// ======================== 关于 ========================

@Composable
fun AboutScreen() {
    // The context is read here because the click lambda runs outside composition, where
    // LocalContext cannot be read.
    val ctx = LocalContext.current
    // Scroll comes before padding, so the padding lies inside the scrolled content and moves with
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 18.dp, end = 22.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        BasicText(L10n.f("about.app", "3.0.0"), style = TextStyle(color = Mtc.ink2, fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
        BasicText(L10n.t("about.product"), modifier = Modifier.padding(top = 8.dp), style = Body)
        BasicText(L10n.t("about.support"), modifier = Modifier.padding(top = 18.dp), style = Body)
        BasicText(
            "https://www.vendor.example",
            style = TextStyle(color = Mtc.purple, fontSize = 13.sp),
            modifier = Modifier.padding(top = 4.dp).clickable { openUrl(ctx, "https://www.vendor.example") },
        )
        BasicText(L10n.t("about.warranty"), modifier = Modifier.padding(top = 18.dp), style = Body)

        Spacer(Modifier.height(20.dp))
        Card {
            BasicText(L10n.t("about.app"), style = SectionTitle)
            BasicText(L10n.f("about.app", "3.0.0"), style = Body, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(14.dp))

        // 打印机固件
        var showFw by remember { mutableStateOf(false) }
        Card {
            BasicText(L10n.t("firmware.title"), style = SectionTitle)
            BasicText(
                L10n.t("about.link"), style = TextStyle(color = Mtc.purple, fontSize = 13.sp),
                modifier = Modifier.padding(top = 8.dp).clickable { showFw = true },
            )
            // The overlay is composed only while the flag is true, and closing it clears the flag.
            // Plain remember keeps the flag across recompositions but not across a configuration
            // change.
            if (showFw) FirmwareOverlay(onClose = { showFw = false })
        }

        Spacer(Modifier.height(26.dp))
        BasicText("Example Vendor Company", style = Muted)
        BasicText(L10n.t("about.copyright"), modifier = Modifier.padding(top = 4.dp), style = Muted)
    }
}
