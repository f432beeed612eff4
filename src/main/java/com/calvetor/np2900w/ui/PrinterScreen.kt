package com.calvetor.np2900w.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FwManager
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.MachineState
import com.calvetor.np2900w.core.RemoteBook

/**
 * Printer screen: the current-printer card with its picker popup, rename and forget buttons,
 * followed by the printer box (or the empty state when no printer is chosen).
 */

private const val CHECK_EVERY_MS = 60_000L
private const val CHECK_EVERY_DOWN_MS = 20_000L

private val Muted = TextStyle(Mtc.muted, fontSize = 12.sp)
private val Ink = Color(0xFF2A2A2A)
private val ChipWifi = Color(0xFF2B6CB0)

@Composable
fun PrinterScreen(
    info: BoardInfo?, state: MachineState, jobs: List<JobRecord>,
    // Default no-op so callers needn't supply it.
    onJoin: () -> Unit = {},
) {
    val context = LocalContext.current
    val settings = Driver.settings
    val dirRev by Driver.dirRev.collectAsState()

    var popupShown by remember { mutableStateOf(false) }
    // Rename dialog, opened from the rename button.
    var renameOpen by remember { mutableStateOf(false) }
    // Measured height of the printer card — the picker popup opens just below it.
    var cardHeight by remember { mutableIntStateOf(0) }
    // When the picker was last dismissed; a tap within 400 ms of that doesn't reopen it.
    var lastTap by remember { mutableStateOf(0L) }

    val fwUi by FwManager.ui.collectAsState()
    val hasPrinter = settings.hasPrinter
    val scope = rememberCoroutineScope()

    // LaunchedEffect(Unit) runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Firmware staleness check, skipped in cloud-only mode.
        if (!Driver.cloudOnly()) FwManager.checkIfStale()
    }
    // Refreshes the directory while the screen is at least STARTED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels pollDirectory when the screen drops below STARTED and starts
        // it again each time the screen returns to STARTED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { pollDirectory() }
    }

    // Net printers from the discovery directory.
    val nets = Driver.directory.entries().mapNotNull { it.net }
    // Counts only printers found on the LAN; saved remote printers are counted separately in
    // cloudPrinters.
    val foundCount = nets.size
    // Saved remote printers that did not answer on the LAN; listed separately from foundCount.
    val cloudPrinters = RemoteBook.all()
        .filterNot { rp -> nets.any { it.serial.equals(rp.serial, ignoreCase = true) } }
    // Read on each composition; it hides the rename button and is also passed to
    // PrinterBoxContent.
    val cloudOnly = Driver.cloudOnly()
    val scanning = Driver.directory.sweeping
    val currentName = if (!hasPrinter) L10n.t("printer.picker.none")
                      else Driver.directory.nameOf(settings.printerSerial, info)
    // Another printer in the directory carries the chosen printer's name.
    val sameName = hasPrinter && Driver.directory.sameName(
        Driver.directory.plainNameOf(settings.printerSerial, info), settings.printerSerial
    ).isNotEmpty()
    // Scan status: "scanning" while a sweep runs, the found counts, then the picker hint.
    val status = ((if (scanning) L10n.t("printer.scanning") + "  ·  " else "") +
        if (cloudPrinters.isNotEmpty()) L10n.f("printer.found.cloud", foundCount, cloudPrinters.size)
        else if (foundCount == 0) L10n.t("printer.notfound")
        else L10n.f("printer.found", foundCount)) +
        "  ·  " + L10n.t("printer.picker.hint")

    // Padding comes after verticalScroll, so it belongs to the scrolled content and scrolls with
    // it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {

        // Current-printer card; the picker popup opens just below it.
        Box(contentAlignment = Alignment.TopStart) {
            val cardShape = RoundedCornerShape(12.dp)
            // onGloballyPositioned comes first in the chain, so cardHeight is the full card size
            // including border and padding. It stays 0 until the first layout, which would place
            // the popup at the gap alone.
            Row(
                Modifier.fillMaxWidth()
                    .onGloballyPositioned { cardHeight = it.size.height }    // measured height → popup y
                    .background(Color.White, cardShape)
                    .border(1.2.dp, Mtc.cardLine, cardShape)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Printer glyph on a purple tile.
                Box(
                    Modifier.size(44.dp).background(Mtc.purple, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) { PrinterGlyph(24.dp, Color.White) }
                // Label, current printer name with a dropdown triangle, and the scan status.
                Column(Modifier.weight(1f).padding(start = 14.dp)
                    .clickable {
                        // Toggles the picker; the tap that just dismissed it doesn't reopen it.
                        if (!popupShown && SystemClock.uptimeMillis() - lastTap > 400L) popupShown = true
                        else popupShown = false
                    }
                ) {
                    // Label without its trailing colon.
                    BasicText(L10n.t("printer.current").trimEnd(':'),
                        style = TextStyle(Mtc.muted, fontSize = 11.sp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name takes the remaining width with weight 1f, so a long name
                        // ellipsizes on one line and the triangle always keeps its 10 dp.
                        BasicText(currentName, modifier = Modifier.weight(1f),
                            style = TextStyle(Mtc.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Canvas(Modifier.padding(start = 10.dp, top = 2.dp).size(width = 10.dp, height = 6.dp)) {  // 10×6, drop 2
                            // The points are top-left, top-right and bottom-middle, giving a
                            // downward triangle. At 10×6 dp these are (0,0), (10,0) and (5,6) in
                            // dp, converted to pixels by the Canvas size.
                            val q = Path().apply { moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height); close() }
                            drawPath(q, Mtc.purple)
                        }
                    }
                    // Scan status, led by the same-name warning when it applies.
                    BasicText(
                        buildAnnotatedString {
                            // Same-name warning in amber.
                            if (sameName) withStyle(SpanStyle(color = Mtc.amberText)) { append(L10n.t("printer.samename") + "  ·  ") }
                            // The status follows the amber warning in the default muted style, and
                            // the whole text is capped at two lines.
                            append(status)
                        },
                        modifier = Modifier.padding(top = 1.dp),
                        style = TextStyle(Mtc.muted, fontSize = 11.5.sp),
                        maxLines = 2
                    )
                }
                // Rename is not offered in cloud-only mode.
                if (hasPrinter && !cloudOnly) RenameButton { renameOpen = true }
                // Forget the chosen printer, after confirmation.
                if (hasPrinter) ForgetButton { confirmForget(context, currentName) }
            }
            // Printer picker below the card; dismissing it records the time so the same tap
            // doesn't reopen it.
            if (popupShown) {
                // IntOffset is in pixels, so the 4 dp gap is converted first. At density 2.0 the
                // gap is 8 px, and a 140 px card puts the popup at y = 148.
                val gap = with(LocalDensity.current) { 4.dp.roundToPx() }
                // The popup is focusable, so a tap outside it dismisses it, and that same tap can
                // land on the card's clickable. The dismiss time stored here lets the 400 ms check
                // treat that tap as a close rather than a reopen.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(0, cardHeight + gap),
                    onDismissRequest = { popupShown = false; lastTap = SystemClock.uptimeMillis() },
                    properties = PopupProperties(focusable = true)
                ) { PopupContent(nets, cloudPrinters, settings, scanning, scope, onJoin, context) { popupShown = false } }
            }
        }
        // Empty state — no printer is chosen, so only the faded placeholder box shows.
        if (!hasPrinter) {
            val boxShape = RoundedCornerShape(12.dp)
            // alpha comes after background and border, so the white box and its outline stay
            // opaque. Only the glyph and texts inside fade to 55%.
            Column(
                Modifier.padding(top = 10.dp).fillMaxWidth().heightIn(min = 420.dp)
                    .background(Color.White, boxShape)
                    .border(1.2.dp, Mtc.cardLine, boxShape)
                    .alpha(0.55f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally   // horizontal center + vertical center
            ) {
                // Large 72dp printer glyph.
                PrinterGlyph(size = 72.dp, color = Color(0xFFC9BCCB))
                BasicText(L10n.t("printer.none.title"),
                    modifier = Modifier.padding(top = 14.dp),
                    style = TextStyle(color = Color(0xFFA79AA9), fontSize = 20.sp, fontWeight = FontWeight.SemiBold))
                BasicText(L10n.t("printer.none.sub"),
                    modifier = Modifier.padding(top = 6.dp).widthIn(max = 520.dp),
                    style = TextStyle(color = Color(0xFFA79AA9), fontSize = 12.5.sp, textAlign = TextAlign.Center))
            }
        } else {
        // Passes its scope to PrinterBoxContent so the box content can read the incoming
        // constraints.
        BoxWithConstraints(Modifier.padding(top = 10.dp)) {
            PrinterBoxContent(cloudOnly, info, state, jobs, fwUi, this)
        }
        // Remote-office card, when officePrinter yields one for this printer.
        officePrinter(info)?.let { p -> RemoteOfficeCard(info = p, modifier = Modifier.padding(top = 10.dp)) }
        } // else (printer-picked)
    }
    // Rename dialog for the chosen printer; closing it clears renameOpen.
    if (renameOpen) {
        // The dialog gets the serial in upper case, while the lookups below use the stored form.
        val curSerial = settings.printerSerial.uppercase()
        // Prefers the directory's net entry. It falls back to info only when info is for the same
        // serial, ignoring case, and otherwise passes null.
        val renInfo = Driver.directory.net(settings.printerSerial)
            ?: info?.takeIf { it.serial.equals(settings.printerSerial, ignoreCase = true) }
        // The dialog sits outside the scrolling Column, so it is not moved by scrolling. Its close
        // callback is the only place renameOpen is reset.
        RenameDialog(serial = curSerial, info = renInfo) { renameOpen = false }
    }

}
