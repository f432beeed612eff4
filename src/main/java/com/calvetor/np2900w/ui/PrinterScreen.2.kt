/*
 * Renders the printer screen from the Driver's board info, state, log and printer-list flows, with
 * a header card above the spec and Wi-Fi cards. Two remembered flags decide whether the terminal
 * dialog or the printer picker is drawn. Each picker action closes the picker first and then
 * passes the work to Driver.io. The cards sit side by side when the width is at least 720 dp and
 * are stacked otherwise.
 */
package com.calvetor.np2900w.ui

import android.app.AlertDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.Settings
import kotlinx.coroutines.launch

@Composable
fun PrinterScreen(conn: Conn, onPickerClosed: () -> Unit) {
    val info    by Driver.board.collectAsState()
    val state   by Driver.state.collectAsState()
    val log     by Driver.log.collectAsState()
    val repo    = Settings.instance(LocalContext.current)
    val ctx     = LocalContext.current
    val scope   = rememberCoroutineScope()
    // This is a plain read from Settings, not a collected flow, so it holds whatever the property
    // returns when this recomposition runs.
    val serial  = repo.printerSerial
    val remotes by Driver.remotePrinters.collectAsState()
    val local   by Driver.localPrinters.collectAsState()

    var pickerOpen by remember { mutableStateOf(false) }
    var dialogOpen by remember { mutableStateOf(false) }

    if (dialogOpen) ChooseTerminalDialog(onDismiss = { dialogOpen = false })
    // The remote list goes in as the picker's local argument, and the locally found list goes in
    // as found.
    if (pickerOpen) PickerList(
        local = remotes, found = local, current = repo.printerSerial,
        fetchOk = Driver.remoteFetchOk,
        onRefresh = { scope.launch { Driver.scanNow() } },
        onDismiss = {
            pickerOpen = false
            onPickerClosed() },
        onSelect = { p ->
            pickerOpen = false
            if (!p.serial.equals(repo.printerSerial, true)) Driver.io { Driver.use(p.serial, "", "", null) } },
        onForget = { p ->
            pickerOpen = false
            val label = p.name.ifEmpty { p.serial }
            AlertDialog.Builder(ctx)
                .setTitle(L10n.t("remote.mine.forget"))
                .setMessage(L10n.f("remote.confirm.forget", label))
                .setPositiveButton(L10n.t("remote.mine.forget")) { _, _ ->
                    Driver.io { Driver.forgetRemote(p.id) }
                }
                .setNegativeButton(L10n.t("remote.cancel"), null).show() },
        onChoose = { b ->
            pickerOpen = false
            if (!b.serial.equals(repo.printerSerial, true)) Driver.io { Driver.choose(b) } },
    )

    Column(
        Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // On a USB connection, the change action picks the first locally found printer directly;
        // on any other connection it opens the terminal dialog.
        PrinterHeaderCard(
            serial = serial, online = Driver.usbOnline, local = local,
            onChange = { if (conn is Conn.Usb) Driver.io { Driver.choose(local.first()) } else dialogOpen = true },
            onFind   = { pickerOpen = true },
        )
        // The spec area is drawn at 45% opacity whenever at least one remote printer is listed.
        BoxWithConstraints(
            if (remotes.isNotEmpty()) Modifier.alpha(0.45f) else Modifier,
        ) {
            // Cards side by side on wide screens, stacked otherwise.
            val wide = maxWidth >= 720.dp
            val spec: @Composable (Modifier) -> Unit =
                { m -> SpecCard(m, L10n.t("spec.printer"), {}) { printerScreenSpecContent(info, state, log, serial) } }
            val wifi: @Composable (Modifier) -> Unit =
                { m -> SpecCard(m, L10n.t("spec.wifi"), {}) { WifiRows(info) } }
            // When info is null or the board has no Wi-Fi, the second slot is an empty composable
            // that ignores its modifier, so no Wi-Fi card is drawn.
            val second: @Composable (Modifier) -> Unit =
                if (info?.hasWiFi == true) wifi else { _: Modifier -> }
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    // Both slots get weight 1, so when Wi-Fi is shown each card takes half the
                    // row.
                    spec(Modifier.weight(1f)); second(Modifier.weight(1f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start) {
                    spec(Modifier); second(Modifier)
                }
            }
        }
    }
}
