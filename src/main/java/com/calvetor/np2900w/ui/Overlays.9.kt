package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Language picker: an "auto" entry followed by every known language; picking "auto" reports an empty code.
@Composable
fun LangPanel(current: String, auto: Boolean, onPick: (String) -> Unit) = PanelShell(210.dp, 400.dp, { BasicText(L10n.t("app"), Modifier, TextStyle(Mtc.ink, 16.sp, FontWeight.SemiBold)) }) {
    Column {
        LangRow(null, L10n.t("settings.lang.auto"), auto) { onPick("") }
        // A language row counts as selected only while auto is off, so the auto row and a matching
        // code are never highlighted together.
        L10n.languages.forEach { (code, name) -> LangRow(code, name, !auto && code == current) { onPick(code) } }
    }
}

// One row of the language list; the selected row is highlighted and shown in semi-bold.
@Composable private fun LangRow(code: String?, name: String, on: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole padded row responds to taps, not just the text.
    Row(Modifier.fillMaxWidth().background(if (on) Color(0xFFF6ECF6) else Color.Transparent, RoundedCornerShape(9.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The auto row has no flag, so an empty box of the same 22×14 size keeps its label aligned
        // with the flagged rows.
        if (code != null) Flag(code, Modifier.size(22.dp, 14.dp)) else Box(Modifier.size(22.dp, 14.dp))
        BasicText(name, Modifier.padding(start = 10.dp), TextStyle(Mtc.ink, 14.sp, if (on) FontWeight.SemiBold else FontWeight.Normal))
    }
}
