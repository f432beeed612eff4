/*
 * Draws the printer tab in Compose: a card naming the chosen printer that opens a popup picker of
 * LAN boards and saved cloud printers, rename and forget actions, and below it either a faded
 * empty state or spec cards for the printer plus its Wi-Fi or cloud link. State is read during
 * composition from the Driver singletons (settings, directory, remote, board), RemoteBook and
 * FwManager's ui flow. User actions flow back through Driver.io, Driver.choose, use, forget and
 * setOnPrinter, and FwManager. PrinterScreen keeps the popup, rename and card-height state
 * locally, and every picker callback closes the popup before it acts. FirmwareLine turns FwUi and
 * the board's version into one status text with an optional button, and the FirmwareOverlay dialog
 * reuses it.
 */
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
import androidx.compose.ui.text.font.FontFamily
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
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.Settings
import com.calvetor.np2900w.app.FwManager
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.MachineState
import com.calvetor.np2900w.core.RemoteBook
import android.app.AlertDialog
import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import com.calvetor.np2900w.core.FwLineKind
import com.calvetor.np2900w.core.FwManifest
import com.calvetor.np2900w.core.FwOffer
import com.calvetor.np2900w.core.FwOfferKind
import com.calvetor.np2900w.core.FwPhase
import com.calvetor.np2900w.core.FwUi
import com.calvetor.np2900w.core.HealthGrade
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.NplSetResult
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.RemoteCheck
import com.calvetor.np2900w.core.RemoteOfflineException
import com.calvetor.np2900w.core.RemotePrinter
import com.calvetor.np2900w.core.RemoteRefusedException
import com.calvetor.np2900w.core.RemoteVerdict
import com.calvetor.np2900w.core.Severity
import com.calvetor.np2900w.core.WifiCard
import java.text.Normalizer
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Printer screen: the current-printer card with its picker popup, rename and forget buttons,
 * followed by the printer box (or the empty state when no printer is chosen).
 */

private const val CHECK_EVERY_MS = 60_000L
/**
 * Both intervals are compared against CloudRows' 5 s polling tick, so a re-check fires on the
 * first tick at or after the interval has passed.
 */
private const val CHECK_EVERY_DOWN_MS = 20_000L

/**
 * Default value colour for SpecLine and the bold name colour in picker rows.
 */
private val Ink = Color(0xFF2A2A2A)
/**
 * Accent for the Wi-Fi chip in ChoiceRow, used for its tinted background, its arcs and its text.
 */
private val ChipWifi = Color(0xFF2B6CB0)

/**
 * info, state and jobs only feed PrinterBoxContent and the rename fallback; onJoin is reached only
 * through the picker's Add row, after the popup has closed.
 */
@Composable
fun PrinterScreen(
    info: BoardInfo?, state: MachineState, jobs: List<JobRecord>,
    // Default no-op so callers needn't supply it.
    onJoin: () -> Unit = {},
) {
    val context = LocalContext.current
    val settings = Driver.settings
    val dirRev by Driver.dirRev.collectAsState()

    // Whether the picker popup is open; it is toggled by the card's click handler and cleared by
    // the popup's dismiss request or by any picker choice.
    var popupShown by remember { mutableStateOf(false) }
    // Rename dialog, opened from the rename button.
    var renameOpen by remember { mutableStateOf(false) }
    // Measured height of the printer card — the picker popup opens just below it.
    var cardHeight by remember { mutableIntStateOf(0) }
    // When the picker was last dismissed; a tap within 400 ms of that doesn't reopen it.
    var lastTap by remember { mutableStateOf(0L) }

    // Collected here so PrinterBoxContent recomposes when firmware progress or offers change.
    val fwUi by FwManager.ui.collectAsState()
    // Read fresh on each composition; it picks the empty state or the printer box and hides the
    // rename and forget buttons.
    val hasPrinter = settings.hasPrinter
    // Scope for reload sweeps started from the picker, tied to this screen's composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the staleness check runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        // Firmware staleness check, skipped in cloud-only mode.
        if (!Driver.cloudOnly()) FwManager.checkIfStale()
    }
    // Refreshes the directory while the screen is at least STARTED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels watchUntilCancelled when the screen drops below STARTED and starts
        // it again each time the screen returns to STARTED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { watchUntilCancelled() }
    }

    // Net printers from the discovery directory.
    val nets = Driver.directory.entries().mapNotNull { it.net }
    // Counts only LAN entries; cloud printers are counted apart so the status can report both
    // numbers.
    val foundCount = nets.size
    // Saved remote printers that did not answer on the LAN; listed separately from foundCount.
    val cloudPrinters = RemoteBook.all()
        .filterNot { rp -> nets.any { it.serial.equals(rp.serial, ignoreCase = true) } }
    // Decides whether rename is offered and whether the second spec card is the cloud card instead
    // of the Wi-Fi card.
    val cloudOnly = Driver.cloudOnly()
    // A true value adds the scanning prefix to the status and spins the picker's reload arrow.
    val scanning = Driver.directory.sweeping
    // Without a chosen printer the localized "none" text shows; otherwise the directory name is
    // used, with info passed in as a possible source.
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

    // The column scrolls, so the empty state's 420 dp minimum height or a tall printer box can run
    // past the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {

        // Current-printer card; the picker popup opens just below it.
        Box(contentAlignment = Alignment.TopStart) {
            // Shared by the background and the border so the fill and the outline follow the same
            // corners.
            val cardShape = RoundedCornerShape(12.dp)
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
                    // The name takes the remaining width and ellipsizes on one line, so the
                    // triangle always stays visible at the right.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BasicText(currentName, modifier = Modifier.weight(1f),
                            style = TextStyle(Mtc.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The 2 dp top padding moves the 10×6 dp triangle down a little to line it
                        // up with the name's baseline.
                        Canvas(Modifier.padding(start = 10.dp, top = 2.dp).size(width = 10.dp, height = 6.dp)) {  // 10×6, drop 2
                            // The corners (0,0), (w,0) and (w/2,h) make a triangle pointing down,
                            // the usual dropdown mark.
                            val q = Path().apply { moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height); close() }
                            drawPath(q, Mtc.purple)
                        }
                    }
                    // Scan status, led by the same-name warning when it applies.
                    BasicText(
                        buildAnnotatedString {
                            // Same-name warning in amber.
                            if (sameName) withStyle(SpanStyle(color = Mtc.amberText)) { append(L10n.t("printer.samename") + "  ·  ") }
                            // status already ends with the picker hint, so the hint shows even
                            // when the same-name warning leads.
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
                // Converts the 4 dp gap to pixels so it adds to cardHeight; for example, a 200 px
                // card at density 2.5 gives an offset of 200 + 10 = 210 px.
                val gap = with(LocalDensity.current) { 4.dp.roundToPx() }
                // focusable = true lets the popup take focus, so an outside tap or Back dismisses
                // it through onDismissRequest.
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
            // This branch renders only while no serial is chosen; choosing a printer replaces it
            // with the spec cards.
            val boxShape = RoundedCornerShape(12.dp)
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
                // Title and subtitle share one muted tint; the subtitle is centered and capped at
                // 520 dp so lines stay short on wide screens.
                BasicText(L10n.t("printer.none.title"),
                    modifier = Modifier.padding(top = 14.dp),
                    style = TextStyle(color = Color(0xFFA79AA9), fontSize = 20.sp, fontWeight = FontWeight.SemiBold))
                BasicText(L10n.t("printer.none.sub"),
                    modifier = Modifier.padding(top = 6.dp).widthIn(max = 520.dp),
                    style = TextStyle(color = Color(0xFFA79AA9), fontSize = 12.5.sp, textAlign = TextAlign.Center))
            }
        } else {
        // BoxWithConstraints supplies the measured maxWidth that PrinterBoxContent uses to choose
        // between side-by-side and stacked cards.
        BoxWithConstraints(Modifier.padding(top = 10.dp)) {
            // Passing this scope lets a plain function read maxWidth without being a
            // BoxWithConstraints extension itself.
            PrinterBoxContent(cloudOnly, info, state, jobs, fwUi, this)
        }
        // Remote-office card, when officePrinter yields one for this printer.
        officePrinter(info)?.let { p -> RemoteOfficeCard(info = p, modifier = Modifier.padding(top = 10.dp)) }
        } // else (printer-picked)
    }
    // Rename dialog for the chosen printer; closing it clears renameOpen.
    if (renameOpen) {
        // Uppercased only for display in the dialog header.
        val curSerial = settings.printerSerial.uppercase()
        // Prefers the directory's live LAN entry; otherwise it falls back to the screen's info
        // only when that info belongs to the chosen serial. With neither, renInfo is null and the
        // dialog shows the offline reason.
        val renInfo = Driver.directory.net(settings.printerSerial)
            ?: info?.takeIf { it.serial.equals(settings.printerSerial, ignoreCase = true) }
        RenameDialog(serial = curSerial, info = renInfo) { renameOpen = false }
    }

}

/** The chosen printer's firmware line on its own, opened from the About tab. */
@Composable
fun FirmwareOverlay(onClose: () -> Unit) {
    // Observes Driver.board directly rather than taking info from a caller, so the dialog follows
    // the live board on its own.
    val info by Driver.board.collectAsState()
    val fwUi by FwManager.ui.collectAsState()
    val shape = RoundedCornerShape(14.dp)
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth().background(Color.White, shape)
                .border(1.2.dp, Mtc.cardLine, shape).padding(20.dp),
        ) {
            BasicText(L10n.t("firmware.title"), style = TextStyle(Mtc.deep, 18.sp, fontWeight = FontWeight.SemiBold))
            // FirmwareLine draws its own divider underneath, so the close row sits below a
            // separator line.
            FirmwareLine(info, fwUi)
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End) {
                SmallButton(L10n.t("dlg.close"), onClick = onClose)
            }
        }
    }
}

/** The printer picker in the popup: the LAN printers, the cloud printers, reload and Add; any
 *  choice closes the popup through [onClose]. */
@Composable
private fun PopupContent(
    nets: List<BoardInfo>, cloud: List<RemotePrinter>, settings: Settings, scanning: Boolean,
    scope: CoroutineScope, onJoin: () -> Unit, context: Context, onClose: () -> Unit,
) {
    // Each callback closes the popup first; picking the printer already in use only closes it,
    // because the serial comparison ignores case and skips the switch.
    PickerList(
        list = nets, cloud = cloud, mine = settings.printerSerial, sweeping = scanning,
        onReload = { scope.launch { sweepDirectoryNow() } },
        onAdd = { onClose(); onJoin() },
        onCloud = { p ->
            onClose()
            if (!p.serial.equals(settings.printerSerial, true)) Driver.io { Driver.use(p.serial, "", "", null) }
        },
        onForgetCloud = { p ->
            onClose()
            val label = p.name.ifEmpty { p.serial }
            AlertDialog.Builder(context)
                .setTitle(L10n.t("remote.mine.forget"))
                .setMessage(L10n.f("remote.confirm.forget", label))
                .setPositiveButton(L10n.t("remote.mine.forget")) { _, _ -> Driver.io { Driver.forgetRemote(p.id) } }
                .setNegativeButton(L10n.t("remote.cancel"), null).show()
        },
        onPick = { b ->
            onClose()
            if (!b.serial.equals(settings.printerSerial, true)) Driver.io { Driver.choose(b) }
        },
    )
}

/** The printer box: the spec card beside the Wi-Fi card, or the cloud card in cloud-only mode;
 *  side by side on wide screens, stacked otherwise. */
@Composable
private fun PrinterBoxContent(
    cloudOnly: Boolean, info: BoardInfo?, state: MachineState, jobs: List<JobRecord>, fwUi: FwUi,
    box: BoxWithConstraintsScope,
) {
    // Screens at least 720 dp wide get the two cards in a row, each with weight 1f; narrower
    // screens stack them with a 10 dp gap.
    val wide = box.maxWidth >= 720.dp
    // Wrapped as a lambda taking a Modifier so one card body can be placed with weight in a Row or
    // with no modifier in a Column.
    val spec: @Composable (Modifier) -> Unit = { m ->
        SpecCard(m, L10n.t("spec.printer"), PrinterCards.printerGlyph) {
            PrinterRows(info, state, jobs, fwUi)
        }
    }
    // In cloud-only mode PrinterCards.cloudCard already has the same (Modifier) shape, so the two
    // branches can be swapped in directly.
    val second: @Composable (Modifier) -> Unit =
        if (cloudOnly) PrinterCards.cloudCard
        else { m -> SpecCard(m, L10n.t("spec.wifi"), PrinterCards.wifiGlyph) { WifiRows(info) } }
    if (wide) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            spec(Modifier.weight(1f)); second(Modifier.weight(1f))
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { spec(Modifier); second(Modifier) }
    }
}

// Writes the new name to the printer. On success a background refresh runs and the dialog closes,
// otherwise the matching error text is shown in the dialog.
private fun saveRename(
    confirmed: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    serial: String,
    onClose: () -> Unit,
    name: String,
) {
    // When confirmed is false nothing runs, so a Done key press with invalid input does not set
    // busy or clear the error.
    if (confirmed) {
        // busy goes up before the launch, so dismissUnlessBusy and the cancel button block closing
        // for the whole save.
        busy.value = true
        error.value = null
        // Runs in the dialog's remembered scope, so leaving composition cancels the save along
        // with the scope.
        scope.launch {
            // message stays null only on success; any other outcome becomes the text shown in the
            // dialog.
            val message: String? =
                try {
                    // setOnPrinter receives the serial and a lambda that performs the name change
                    // on the npl object it hands over.
                    val result: NplSetResult = Driver.setOnPrinter(serial) { npl -> npl.setName(name) }
                    if (result.ok) {
                        null
                    } else if (result.code == NplSpec.SET_FACE) {
                        L10n.t("printer.rename.direct")
                    } else if (result.code == NplSpec.SET_BAD) {
                        L10n.t("printer.rename.bad")
                    } else {
                        L10n.f("printer.rename.failed", result.message)
                    }
                } catch (unsupported: UnsupportedOperationException) {
                    L10n.t("printer.rename.old")
                } catch (t: CancellationException) {
                    throw t
                } catch (e: Exception) {
                    Log.warn("rename $serial: ${e.message}")
                    L10n.t("printer.rename.offline")
                }
            // Cleared before the branch so the save button is enabled again when an error is
            // shown.
            busy.value = false
            if (message == null) {
                // A refresh is requested through Driver.io once the printer accepts the name;
                // onClose runs after that call returns.
                Driver.io {
                    runBlocking { Driver.refresh() }
                }
                onClose()
            } else {
                error.value = message
            }
        }
    }
}

// Dismissing the dialog is ignored while a save is running.
private fun dismissUnlessBusy(onClose: () -> Unit, busy: MutableState<Boolean>) {
    // Backs both the dialog's outside-tap and Back dismissal; the cancel button applies the same
    // check inline.
    if (!busy.value) {
        onClose()
    }
}

// Draws a clockwise reload arrow: an open arc with an arrow head at its top-right end,
// laid out on a 24-unit grid scaled to the draw area's width.
private fun DrawScope.reloadGlyph(color: Color) {
    // s is one grid unit in pixels, so s = 13/24 of a dp for the 13 dp canvas the picker uses.
    val s = size.width / 24f
    // Simplifies to 2.2 × width / 13 / 1.8, so on the 13 dp canvas the stroke is 2.2/1.8 ≈ 1.22 dp
    // at any density.
    val sw = 2.2f * s * 24f / 13f / 1.8f
    // The arc's bounding square runs from 4 to 20 on the grid: a circle of diameter 16 around
    // (12,12).
    val pad = 4f * s
    val dim = 16f * s
    // arc sweeping most of a circle, leaving a gap where the arrow head sits
    drawArc(
        color = color,
        startAngle = -45f,
        sweepAngle = 315f,
        useCenter = false,
        topLeft = Offset(pad, pad),
        size = Size(dim, dim),
        style = Stroke(width = sw, cap = StrokeCap.Round)
    )
    // arrow head at the top-right end of the arc
    val tip = Path().apply {
        // The open corner at (20,8) sits beside where the arc starts at −45°, about (17.7, 6.3) on
        // the grid; the arc runs clockwise 315° from there and ends at 12 o'clock.
        moveTo(20f * s, 3f * s)
        lineTo(20f * s, 8f * s)
        lineTo(15f * s, 8f * s)
    }
    // Drawn with the arc's stroke and round caps so the head and the arc read as one line.
    drawPath(tip, color,
        style = Stroke(width = sw, cap = StrokeCap.Round))
}

/** Signal strength indicator — 4 rising bars, the first [level] filled in the level's colour. */
@Composable
private fun SignalBars(level: Int) {
    // Levels 3 and 4 share the good colour, and any value outside 1 to 4, including 0, takes the
    // bad colour.
    val fill = when (level) {
        4, 3 -> Mtc.good
        2    -> Color(0xFF8AA82E)
        1    -> Mtc.busy
        else -> Mtc.bad
    }
    // The 22×14 dp box holds four 3.5 dp bars with 2 dp gaps (20 dp in all) and a 13 dp tallest
    // bar.
    Canvas(Modifier.padding(end = 8.dp).size(width = 22.dp, height = 14.dp)) {
        val barW = 3.5f.dp.toPx()
        val gap = 2f.dp.toPx()
        val corner = 1f.dp.toPx()
        // Bar i is 4 + 3i dp tall (4, 7, 10, 13) and is drawn up from the canvas bottom. With
        // level 2, bars 0 and 1 take the fill colour and bars 2 and 3 take Mtc.line.
        for (i in 0 until 4) {
            val h = (4 + i * 3f).dp.toPx()
            drawRoundRect(
                color = if (i < level) fill else Mtc.line,
                topLeft = Offset(i * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(corner, corner)
            )
        }
    }
}

/**
 * Reads live.value while composing, so the caller recomposes these rows whenever that state
 * changes.
 */
@Composable
private fun ColumnScope.printerScreenSpec(
    info: BoardInfo?,
    state: MachineState,
    list: List<JobRecord>,
    live: State<FwUi>,
) {
    PrinterRows(info, state, list, live.value)
}

/**
 * A 24 dp outlined circle; the contentDescription gives the icon-only button a label for screen
 * readers.
 */
@Composable
private fun RenameButton(onClick: () -> Unit) {
    // 24 dp circular outlined button with a pencil icon centered inside.
    Box(
        modifier = Modifier
            .padding(start = 16.dp)
            .size(24.dp)
            .border(1.1.dp, Mtc.purple, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = L10n.t("printer.rename") },
        contentAlignment = Alignment.Center,
    ) {
        // The path is parsed again on every draw of this canvas.
        Canvas(Modifier.size(11.dp)) {
            val pencil = PathParser()
                .parsePathString(
                    "M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04a1 1 0 0 0 0-1.41l-2.34-2.34a1 1 0 0 0-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z"
                )
                .toPath()
            // One path unit becomes width/18 px; translating by −3 units before scaling maps path
            // coordinates 3 to 21 onto 0 to the canvas width.
            val scale = size.width / 18f
            // These transform calls affect only the rest of this draw block, which holds just the
            // drawPath call.
            drawContext.transform.translate(-3f * scale, -3f * scale)
            drawContext.transform.scale(scale, scale, Offset.Zero)
            drawPath(pencil, Mtc.purple)
        }
    }
}

/**
 * Validation runs on every recomposition from the current input, so canSave and the hints follow
 * each keystroke.
 */
@Composable
private fun RenameDialog(serial: String, info: BoardInfo?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The header shows the short host name when a host is known, otherwise the book's display name
    // for the serial, otherwise the serial itself.
    val displayName = if (info != null && info.host.isNotEmpty())
        BoardInfo.shortHost(info.host)
    else
        Driver.book.known(serial)?.displayName(serial) ?: serial
    // Seeded once with the printer's current name; the remember has no key, so later info changes
    // do not reset what the user typed.
    val input = remember { mutableStateOf(info?.name.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Reason why renaming is not possible for this printer, or null if it is.
    val defect = when {
        info == null -> L10n.t("printer.rename.offline")
        info.viaDirectAp -> L10n.t("printer.rename.direct")
        info.proto in 1..2 -> L10n.t("printer.rename.old")
        else -> null
    }
    // NFC joins combining marks so they count as single code points; trim removes only plain
    // spaces, not tabs or other whitespace.
    val name = Normalizer.normalize(input.value, Normalizer.Form.NFC).trim(' ')
    // Counts code points, not UTF-16 units; for example, an emoji has length 2 but counts as 1
    // here.
    val codePoints = name.codePointCount(0, name.length)
    // Both limits apply: "ă" is one code point but two UTF-8 bytes, so a name of accented letters
    // can hit NAME_BYTES before NAME_CHARS.
    val tooLong = codePoints > NplSpec.NAME_CHARS || name.toByteArray(Charsets.UTF_8).size > NplSpec.NAME_BYTES
    val control = name.any { it.isISOControl() }
    // The directory is not searched for an empty name, so clearing the field never reports a
    // conflict.
    val conflict = if (name.isNotEmpty()) Driver.directory.sameName(name, serial) else emptyList()
    // The name must also differ from the current one; an empty name passes all of these checks
    // when the printer currently has a name.
    val canSave = !busy.value && defect == null && !tooLong && !control &&
        conflict.isEmpty() && name != (info?.name ?: "")

    // The dialog content gets the derived values and the three state holders, so the same state
    // drives the field, the messages and saveRename.
    Dialog(onDismissRequest = { dismissUnlessBusy(onClose, busy) }) {
        renameDialogContent(
            displayName, serial, canSave, scope, name, onClose, tooLong,
            control, conflict, codePoints, info, defect, input, busy, error
        )
    }
}

/** Content of the rename dialog: a card with the title, the name field with its length
 *  counter, hints and the error line, and the cancel and save buttons. */
@Composable
private fun renameDialogContent(
    printerName: String,
    serial: String,
    enabled: Boolean,
    scope: CoroutineScope,
    name: String,
    onDone: () -> Unit,
    overLimit: Boolean,
    invalidName: Boolean,
    duplicates: List<String>,
    length: Int,
    boardInfo: BoardInfo?,
    extraError: String?,
    nameState: MutableState<String>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Caps the card at 420 dp so the dialog does not stretch across tablets.
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.2.dp, Mtc.cardLine, RoundedCornerShape(14.dp))
            .padding(20.dp),
    ) {
        BasicText(L10n.t("printer.rename"), style = TextStyle(Mtc.deep, 18.sp, fontWeight = FontWeight.SemiBold))
        BasicText("$printerName  ·  $serial", Modifier.padding(top = 2.dp), style = TextStyle(Mtc.muted, 12.5.sp))
        BasicText(L10n.t("printer.rename.label").uppercase(L10n.locale), Modifier.padding(top = 16.dp, bottom = 6.dp),
                style = TextStyle(Mtc.factLabel, 11.sp, fontWeight = FontWeight.SemiBold))
        // take(200) caps only the raw text; the length and byte limits are checked on the
        // normalized name the dialog passed in.
        BasicTextField(
            value = nameState.value,
            onValueChange = { v -> nameState.value = v.take(200) },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.2.dp, if (overLimit || invalidName || duplicates.isNotEmpty()) Mtc.bad else Mtc.purple, RoundedCornerShape(9.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(Mtc.ink, 16.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { saveRename(enabled, scope, savingState, errorState, serial, onDone, name) }),
            singleLine = true,
        )
        // The counter shows code points against NAME_CHARS; it can turn red under that count when
        // the byte limit is what was exceeded.
        BasicText("$length/${NplSpec.NAME_CHARS}", Modifier.fillMaxWidth().padding(top = 4.dp),
            style = TextStyle(if (overLimit) Mtc.bad else Mtc.muted, 12.sp, textAlign = TextAlign.End))
        BasicText(L10n.f("printer.rename.hint", printerName), Modifier.padding(top = 6.dp), style = TextStyle(Mtc.muted, 12.5.sp))
        // Shown only for boards that report a direct network name.
        if (boardInfo != null && boardInfo.directNet.isNotEmpty()) {
            BasicText(L10n.t("printer.rename.wifi"), Modifier.padding(top = 4.dp), style = TextStyle(Mtc.muted, 12.5.sp))
        }
        // Each conflicting entry is shown through nameOf, joined with commas.
        val sameMsg = if (duplicates.isNotEmpty())
            L10n.f("printer.rename.same", duplicates.joinToString(", ") { Driver.directory.nameOf(it) }) else null
        (errorState.value ?: extraError ?: sameMsg)?.let { msg ->
            BasicText(msg, Modifier.padding(top = 8.dp), style = TextStyle(
                if (errorState.value == null && msg != sameMsg) Mtc.amberText else Mtc.bad, 12.5.sp))
        }
        Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            // Cancel is ignored while saving, in line with dismissUnlessBusy.
            SmallButton(L10n.t("file.cancel"), Modifier.heightIn(min = 40.dp),
                onClick = { if (!savingState.value) onDone() })
            // The label switches to the saving text while busy; enabled is already false then,
            // because canSave requires a save not to be running.
            SmallButton(L10n.t(if (savingState.value) "printer.rename.saving" else "printer.rename.save"),
                Modifier.heightIn(min = 40.dp), enabled = enabled,
                onClick = { saveRename(enabled, scope, savingState, errorState, serial, onDone, name) })
        }
    }
}

// ── Printer picker (Overview) ────────────────────────────────────────────────
// Lists the found local boards and the cloud printers, with a reload button
// and a row for adding a new printer.
@Composable
fun PickerList(
    list: List<BoardInfo>,
    cloud: List<RemotePrinter>,
    mine: String,
    sweeping: Boolean,
    onReload: () -> Unit,
    onAdd: () -> Unit,
    onCloud: (RemotePrinter) -> Unit,
    onForgetCloud: (RemotePrinter) -> Unit,
    onPick: (BoardInfo) -> Unit,
) {
    // One shape for shadow, background and border, so the shadow follows the rounded card.
    val shape = RoundedCornerShape(12.dp)

    // Spinning state for the reload arrow
    val spin = rememberInfiniteTransition(label = "spin").animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), label = "a")

    // The 30 dp end padding keeps the popup clear of the screen's right edge, and the width stays
    // between 300 and 560 dp.
    Column(
        Modifier.padding(end = 30.dp)
            .widthIn(min = 300.dp, max = 560.dp)
            .shadow(10.dp, shape, ambientColor = Mtc.deep, spotColor = Mtc.deep)
            .background(Color.White, shape)
            .border(1.2.dp, Mtc.cardLine, shape)
            .padding(6.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Uses the same count rules as the screen's status line, without the picker hint and
            // in uppercase for the section label.
            val reloadTxt = buildString {
                if (sweeping) append(L10n.t("printer.scanning") + "  ·  ")
                append(
                    when {
                        cloud.isNotEmpty() -> L10n.f("printer.found.cloud", list.size, cloud.size)
                        list.isEmpty() -> L10n.t("printer.notfound")
                        else -> L10n.f("printer.found", list.size)
                    }
                )
            }.uppercase(L10n.locale)
            BasicText(reloadTxt, Modifier.weight(1f), TextStyle(color = Mtc.factLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
            Box(
                Modifier.padding(start = 12.dp, end = 4.dp).size(28.dp).border(1.4.dp, Mtc.purple, CircleShape).clickable { onReload() }
                    .semantics { contentDescription = L10n.t("printer.reload") },
                contentAlignment = Alignment.Center
            ) {
                // Rotating the canvas spins the glyph about its centre; when not sweeping it stays
                // at 0°.
                Canvas(Modifier.size(13.dp).rotate(if (sweeping) spin.value else 0f)) { reloadGlyph(Mtc.purple) }
            }
        }
        // A LAN row is marked current when its serial matches mine, ignoring case.
        list.forEach { info ->
            ChoiceRow(info, info.serial.equals(mine, ignoreCase = true)) { onPick(info) }
        }
        // Cloud rows follow the LAN rows; the caller has already dropped cloud printers that also
        // answered on the LAN.
        cloud.forEach { rp ->
            val active = rp.serial.equals(mine, ignoreCase = true)
            CloudRow(rp, active, { onForgetCloud(rp) }, { onCloud(rp) })
        }

        // ── Single neutral "add a new one" row ───────────────────────────
        Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(1.dp).background(Mtc.line))   // divider line
        // clickable comes before the inner padding, so the whole padded row, not just the text,
        // takes the tap.
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp).clickable { onAdd() }.padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(34.dp).background(Mtc.wash, RoundedCornerShape(10.dp)).border(1.dp, Mtc.cardLine, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { CloudGlyph(22.dp, Mtc.purple, true) }
            BasicText(L10n.t("picker.add"), Modifier.padding(start = 12.dp), TextStyle(color = Mtc.purple, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}


@Composable
private fun CloudRow(printer: RemotePrinter, inUse: Boolean, onForget: () -> Unit, onSelect: () -> Unit) {
    // Last remote result for this printer, or null; its info feeds the title and its why feeds the
    // status text.
    val live = Driver.remote.last(printer.id)
    // Friendly alias / model first; SN secondary. When the directory has
    // nothing better than the serial, fall back to the printer's own name.
    var title = Driver.directory.nameOf(printer.serial, live?.info)
    // Example: if the directory only knows "NP29XXXX" (the serial) and the saved name is "Office",
    // the title becomes "Office".
    if (title.equals(printer.serial, ignoreCase = true) && printer.name.isNotEmpty()) title = printer.name

    // Row layout matches ChoiceRow so LAN and cloud entries line up in the picker.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (inUse) Color(0xFFF6ECF6) else Color.Transparent, RoundedCornerShape(9.dp))
            .clickable(onClick = onSelect)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon chip with the printer glyph.
        Box(
            Modifier.size(34.dp).background(if (inUse) Mtc.purple else Color(0xFFEFE6F0), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { PrinterGlyph(18.dp, if (inUse) Color.White else Mtc.deep) }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // Name leads in bold; the serial follows, small and dim.
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)) { append(title) }
                    withStyle(SpanStyle(color = Mtc.muted, fontSize = 11.5.sp)) { append("   ${printer.serial}") }
                },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A fixed MTC Cloud chip marks the row as remote; reachability is
            // the status line beside it.
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip's tint is Mtc.deep at low alpha, the same way ChoiceRow tints its Wi-Fi
                // chip.
                Row(
                    modifier = Modifier
                        .background(Mtc.deep.copy(alpha = 0.11764706f), RoundedCornerShape(8.dp))
                        .padding(start = 7.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CloudGlyph(13.dp, Mtc.deep, modifier = Modifier.padding(end = 4.dp))
                    BasicText("MTC Cloud", style = TextStyle(color = Mtc.deep, fontSize = 11.sp, fontWeight = FontWeight.SemiBold), maxLines = 1)
                }
                // Checked in order: a lost printer shows in red, a last check that failed with
                // RemoteOfflineException shows muted, and anything else uses RemoteText.leftLine's
                // text and colour.
                val (statusText, statusColor) = when {
                    printer.lost -> L10n.t("picker.cloud.lost") to Mtc.bad
                    // A known-offline printer is shown muted rather than as an error.
                    live?.why is RemoteOfflineException -> L10n.t("picker.cloud.offline") to Mtc.muted
                    else -> RemoteText.leftLine(printer)
                }
                BasicText(statusText, style = TextStyle(color = statusColor, fontSize = 11.5.sp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 10.dp))
            }
        }
        // The forget button stays even on the in-use row.
        if (inUse) Box(Modifier.padding(start = 12.dp)) { Pill(L10n.t("printer.inuse"), Mtc.good) }
        // Forget button.
        Box(
            Modifier.padding(start = 8.dp).size(28.dp).clickable(onClick = onForget)
                .semantics { contentDescription = L10n.t("remote.mine.forget") },
            contentAlignment = Alignment.Center,
        ) {
            // Two diagonal strokes form the X.
            Canvas(Modifier.size(9.dp)) {
                // Stroke width is given in dp and converted, so the X keeps a 1.4 dp line at any
                // density.
                drawLine(Mtc.muted, Offset(0f, 0f), Offset(size.width, size.height), 1.4.dp.toPx(), cap = StrokeCap.Round)
                drawLine(Mtc.muted, Offset(size.width, 0f), Offset(0f, size.height), 1.4.dp.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}

// Cloud section of the printer screen: link state, server and time left of the selected printer.
@Composable
private fun CloudRows() {
    // The serial comes from settings on each composition; a new serial resets check and restarts
    // the polling loop.
    val serial = Driver.settings.printerSerial
    val printer = RemoteBook.bySerial(serial)
    // Keyed on serial so a result for one printer never shows after switching to another.
    var check by remember(serial) { mutableStateOf<RemoteCheck?>(null) }
    // The loop never ends by itself; it stops only when the serial changes or the rows leave
    // composition.
    LaunchedEffect(serial) {
        // Starting at 0 makes the first eligible tick run a check at once.
        var lastAt = 0L
        // Poll every 5 s; re-check after CHECK_EVERY_DOWN_MS (20 s) while no info is known yet,
        // otherwise after CHECK_EVERY_MS (60 s).
        while (true) {
            val p = RemoteBook.bySerial(serial)
            // Lost, expired or unsaved printers are not checked, but the loop keeps ticking in
            // case that changes.
            if (p != null && !p.lost && !p.expired(System.currentTimeMillis())) {
                val noInfo = Driver.remote.last(p.id)?.info == null
                // Example: with info known, a check at t = 0 s is followed by skipped ticks at 5
                // to 55 s and the next check at 60 s; without info the next check comes at 20 s.
                if (System.currentTimeMillis() - lastAt >= (if (noInfo) CHECK_EVERY_DOWN_MS else CHECK_EVERY_MS)) {
                    lastAt = System.currentTimeMillis()
                    // A failed or null check keeps the previous result instead of clearing it.
                    check = runCatching { Driver.remote.check(p, 1) }.getOrNull() ?: check
                }
            }
            delay(5000L)
        }
    }
    // The last remote look for the saved printer; its info decides whether live grades can be
    // trusted, and its why gives the failure reason.
    val look = if (printer != null) Driver.remote.last(printer.id) else null
    // A check older than ten minutes is ignored.
    val fresh = check?.takeIf { System.currentTimeMillis() - it.at < 600_000L }
    // The check outranks the last look only when it is at least as recent, or when there is no
    // look at all.
    val checkNewer = fresh != null && (look == null || fresh.at >= look.at)
    SpecLine(L10n.t("spec.cloud.kind"), L10n.t("spec.link.remote"))
    val view = if (printer != null) Driver.remote.link(printer.id) else null
    val alive = view != null && view.alive
    val ms = view?.ms
    val lookWhy = look?.why
    var why: String? = null
    val grade: HealthGrade
    val state: String
    // First a fresh, newer check that found a broken link; then printing; then a graded link with
    // latency; then the last look's error; otherwise Unknown with a dash.
    if (!alive && fresh != null && fresh.broken != null && (checkNewer || look?.info == null)) {
        grade = HealthGrade.Down
        state = RemoteText.grade(grade)
        // The reason key is formed from the check's broken value unless the printer itself
        // refused, which uses the refused text.
        why = L10n.t(
            if (fresh.printerWhy !is RemoteRefusedException) "check.short." + fresh.broken
            else "check.short.refused"
        )
    } else if (view != null && view.busy && look?.info != null) {
        grade = HealthGrade.Good
        state = L10n.t("state.printing")
    } else if (view != null && view.grade != HealthGrade.Unknown && ms != null && look?.info != null) {
        grade = view.grade
        // Example: a Good grade with 85 ms reads as the grade text, a middle dot, then "85 ms".
        state = RemoteText.grade(grade) + " \u00b7 " + RemoteText.ms(ms) + " ms"
    } else if (lookWhy != null) {
        grade = HealthGrade.Down
        state = RemoteText.grade(grade)
        why = L10n.t(
            when {
                // Offline is split by how long the printer has been gone; an Expired refusal gets
                // the expiry text; any other exception reads as a server problem.
                lookWhy is RemoteOfflineException ->
                    if (printer != null && RemoteText.longGone(printer)) "check.short.gone" else "check.short.printer"
                lookWhy is RemoteRefusedException && lookWhy.welcome.verdict == RemoteVerdict.Expired ->
                    "remote.left.expired"
                lookWhy !is RemoteRefusedException -> "check.short.server"
                else -> "check.short.refused"
            }
        )
    } else {
        grade = HealthGrade.Unknown
        state = "\u2013"
    }
    // The state's colour follows the chosen grade, so Unknown and Down differ visually even when
    // both texts are short.
    SpecLine(L10n.t("spec.cloud.state"), state, valueColor = RemoteText.gradeColor(grade))
    if (why != null) {
        SpecLine(L10n.t("check.why"), why, valueColor = Mtc.bad)
    }
    // Colo city and server latency appear only when a fresh check saw the server respond;
    // otherwise just the service name shows.
    SpecLine(
        L10n.t("remote.h.server"),
        if (fresh != null && fresh.serverOk)
            "MTC Cloud" + (if (fresh.serverColo.isNotEmpty()) " \u00b7 " + RemoteText.city(fresh.serverColo) else "") +
                " \u00b7 " + RemoteText.ms(fresh.serverMs) + " ms"
        else "MTC Cloud"
    )
    // Without a saved printer the time-left row still shows a dash, so the card keeps its shape.
    if (printer != null) {
        val (left, leftColor) = RemoteText.leftLine(printer)
        SpecLine(L10n.t("spec.cloud.left"), left, mono = true, valueColor = leftColor)
    } else {
        SpecLine(L10n.t("spec.cloud.left"), "\u2013", mono = true)
    }
}


/**
 * One selectable printer row: icon, name and serial, a Wi-Fi chip with the IP,
 * the printer's short status, and an "In Use" tag on the current printer.
 */
@Composable
private fun ChoiceRow(
    info: BoardInfo,
    current: Boolean,
    onClick: () -> Unit,
) {
    // One shape for background and click ripple bounds of the row.
    val shape = RoundedCornerShape(9.dp)
    // Directory name for this board, falling back the same way the current-printer card does.
    val name = Driver.directory.nameOf(info.serial, info)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .background(if (current) Color(0xFFF6ECF6) else Color.Transparent, shape)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .background(if (current) Mtc.purple else Color(0xFFEFE6F0), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { PrinterGlyph(18.dp, if (current) Color.White else Mtc.deep) }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // softWrap = false with ellipsis keeps the name and serial on one line even when the
            // name is long.
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)) {
                        append(name)
                    }
                    withStyle(SpanStyle(color = Mtc.muted, fontSize = 11.5.sp)) {
                        append("   ${info.serial}")
                    }
                },
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Wi-Fi chip with the printer's IP, followed by its status dot and short status text.
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip uses ChipWifi at low alpha behind text and arcs drawn in full ChipWifi.
                Row(
                    Modifier
                        .background(ChipWifi.copy(alpha = 0.11764706f), RoundedCornerShape(8.dp))
                        .padding(start = 7.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 12×11 dp canvas squeezes the 18×14 viewBox unevenly; the stroke follows
                    // the horizontal scale.
                    Canvas(Modifier.padding(end = 5.dp).size(width = 12.dp, height = 11.dp)) {
                        wifiArcs(this, ChipWifi, 1.8f)
                    }
                    BasicText(
                        text = "Wi-Fi  " + info.ip,
                        style = TextStyle(color = ChipWifi, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1, softWrap = false,
                    )
                }
                // State is derived from this row's board info, not from the screen's MachineState,
                // so every LAN row shows its own status.
                val st = MachineState.from(info)
                // Severity maps through heroOf to the hero mode's accent colour, so the dot
                // matches the colours of the main status display.
                Box(Modifier.padding(start = 10.dp).size(8.dp).background(StatusLogic.accentOf(heroOf(st.severity)), CircleShape))
                BasicText(
                    text = StatusLogic.headline(L10n.state(st)),
                    style = TextStyle(color = Mtc.muted, fontSize = 11.5.sp),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
        // The currently-selected printer carries an "In Use" tag.
        if (current) {
            Box(Modifier.padding(start = 12.dp)) {
                Pill(L10n.t("printer.inuse"), Mtc.good)
            }
        }
    }
}

/** Map a driver [Severity] onto the screen's hero mode. */
private fun heroOf(severity: Severity): HeroMode = when (severity) {
    // The when has no else branch, so a new Severity value will not compile until it is mapped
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
    // Same 24 dp outlined circle as RenameButton, so the two sit as a matching pair on the card.
    Box(
        modifier = Modifier
            .padding(start = 16.dp)
            .size(24.dp)
            .border(1.1.dp, Mtc.purple, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = L10n.t("printer.forget") },
        contentAlignment = Alignment.Center,
    ) {
        // An 8 dp X with a 1.5 dp stroke and round caps, centred in the circle.
        Canvas(Modifier.size(8.dp)) {
            val s = 1.5.dp.toPx()
            drawLine(Mtc.purple, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = s, cap = StrokeCap.Round)
            drawLine(Mtc.purple, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = s, cap = StrokeCap.Round)
        }
    }
}

/**
 * The printer name is shown in the question; only the yes button calls Driver.forget, through
 * Driver.io.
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
    label: String,
    glyph: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so weight or spacing from PrinterBoxContent applies
    // before this card's own fill, border and padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.2.dp, Mtc.cardLine, RoundedCornerShape(12.dp))
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header with glyph and label; the rows follow directly, and each draws its own divider.
        Row(
            modifier = Modifier.padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            glyph()
            BasicText(
                label, modifier = Modifier.padding(start = 8.dp),
                style = TextStyle(color = Mtc.deep, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Runs in ColumnScope so callers can emit SpecLines and extension rows such as cloudRows.
        content()
    }
}


@Composable
private fun PrinterRows(info: BoardInfo?, state: MachineState, jobs: List<JobRecord>, fwUi: FwUi) {
    // Settings supplies the serial when no board info is available.
    val s = Driver.settings
    // Start of the current day, used to count today's jobs.
    val midnight = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis
    // Keeps jobs created at or after local midnight by the device's default calendar; an empty
    // list gives zero jobs and zero pages.
    val today = jobs.filter { it.created >= midnight }
    // The model text is fixed and does not come from the board.
    SpecLine(L10n.t("spec.model"), "NP2900W")
    SpecLine(L10n.t("spec.serial"), info?.serial ?: s.printerSerial)
    FirmwareLine(info, fwUi)
    // Pages are formatted with the locale's number format; without a board only a dash shows.
    SpecLine(L10n.t("spec.pages"), if (info == null) "–" else
        L10n.f("spec.pages.fmt", L10n.number(info.pagesPrinted)))
    // With no board the engine row reads offline; a ready board that is not updating reads ready,
    // otherwise the state's headline is combined with the raw engine status.
    SpecLine(
        L10n.t("spec.engine"),
        if (info == null) L10n.t("state.offline")
        else StatusLogic.engineLine(
            if (info.ready && !info.updating) L10n.t("state.ready") else StatusLogic.headline(L10n.state(state)),
            info.engineStatus),
    )
    // Timp de funcționare.
    SpecLine(L10n.t("spec.uptime"), if (info != null) uptime(info.uptimeSeconds) else "–")
    // Marked last so the card ends without a trailing divider.
    SpecLine(L10n.t("spec.today"), L10n.f("printer.today.fmt", today.size, today.sumOf { it.pagesPrinted }),
        last = true)
}

/**
 * bars = −1 means no signal bars; trailing is an optional slot after the value; mono switches the
 * value to a monospace font.
 */
@Composable
private fun SpecLine(
    label: String, value: String, last: Boolean = false, bars: Int = -1,
    valueColor: Color = Ink, trailing: (@Composable () -> Unit)? = null, mono: Boolean = false,
) {
    Column {
        // The 40 dp minimum height keeps rows even whether or not they carry bars or a trailing
        // item.
        Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicText(label, Modifier.padding(end = 10.dp), maxLines = 1,
                style = TextStyle(color = Mtc.muted, fontSize = 12.5.sp))
            // weight(1f, fill = false) lets a long value shrink and ellipsize instead of pushing
            // the label out, while short values stay right-aligned.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically) {
                if (bars >= 0) SignalBars(bars)
                BasicText(value, Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = valueColor, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End, fontFamily = if (mono) FontFamily.Monospace else null))
            }
            trailing?.invoke()
        }
        // Every row but the last draws a 1 dp divider.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(Mtc.line))
    }
}

// Wi-Fi rows of the spec panel: link, signal, IP and either the direct network or the host name.
@Composable
private fun WifiRows(info: BoardInfo?) {
    // WifiCard.of accepts a null board, so the rows still render, showing dashes and "not
    // connected".
    val d = WifiCard.of(info)
    // signalKey stays null when the board reports no RSSI, which gives the dash below.
    val signalKey = d.rssi?.let { WifiCard.signalKey(it) }
    val signalText = when {
        signalKey == null -> "–"
        else -> {
            // Channel 0 is left out; for example, RSSI −58 on channel 6 reads as the signal word,
            // "−58 dBm", then the channel word and 6.
            val channel = if (d.channel != 0) " · ${L10n.t("spec.channel").lowercase(L10n.locale)} ${d.channel}" else ""
            "${L10n.t(signalKey)} · ${d.rssi} dBm$channel"
        }
    }
    // A connected card shows the SSID with the link type (direct or LAN), or the link type alone
    // when the SSID is empty.
    if (d.connected) {
        val link = L10n.t(if (d.direct) "spec.link.direct" else "spec.link.lan")
        SpecLine(
            L10n.t("spec.ssid"),
            if (d.ssid.isNotEmpty()) "${d.ssid} · $link" else link,
        )
    } else {
        SpecLine(L10n.t("spec.ssid"), L10n.t("wifi.notconnected"), valueColor = Mtc.factLabel)
    }
    // With no RSSI, bars is −1 and SpecLine draws no bars.
    SpecLine(
        L10n.t("spec.signal"), signalText,
        bars = d.rssi?.let { WifiCard.bars(it) } ?: -1,
    )
    SpecLine(L10n.t("spec.ip"), d.ip.ifEmpty { "–" })
    // A direct network replaces the host row; either one closes the card as its last row.
    val dn = info?.directNet.orEmpty()
    if (dn.isNotEmpty()) SpecLine(L10n.t("spec.dnet"), dn, true)
    else SpecLine(L10n.t("spec.host"), d.host.ifEmpty { "–" }, true)
}

// Formats an uptime in seconds as days/hours, hours/minutes or minutes (at least one).
private fun uptime(s: Long): String {
    // Hours come from the remainder of a day and minutes from the remainder of an hour, so each
    // unit is within its range.
    val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60
    // Example: 90 061 s → 1 day 1 h; 7 500 s → 2 h 5 min; 30 s → m is 0 but shows as 1 min.
    return when {
        d >= 1 -> L10n.f("spec.uptime.dh", d, h)
        s >= 3600 -> L10n.f("spec.uptime.hm", h, m)
        else -> L10n.f("spec.uptime.m", max(1L, m))
    }
}


/** Firmware/update status line below the title. */
@Composable
private fun FirmwareLine(info: BoardInfo?, ui: FwUi) {
    // The context is needed because the offer buttons open Android dialogs.
    val ctx = LocalContext.current
    val serial = Driver.settings.printerSerial
    // Плату учитываем, только если её серийный совпадает с серийным принтера.
    val board = info?.takeIf { it.serial.equals(serial, ignoreCase = true) }
    // Нет версии от платы — берём последнюю известную версию для этого серийного.
    // Версия, которую показывает строка.
    val installed: String = board?.firmware ?: FwManager.lastVersion(serial)
    // manifestFor returns a manifest only when a release is known for this version; a null
    // manifest leads to no offer and no button.
    val manifest = ui.manifestFor(installed)
    // Without a matching board the offer is Unknown, so no update can be offered from a cached
    // version alone.
    val offer = if (board != null) {
        FwOffer.decide(manifest, board,
            rolledBack = ui.rolledBackFor(serial),
            emptyReload = ui.emptyFor(installed))
    } else FwOfferKind.Unknown

    // Что показывает строка — В ОДНОМ месте (FwOffer.kind), а эта функция рисует
    // результат.
    val phase = ui.statusFor(serial)
    // All the phase, offer and check flags go into one FwOffer.kind call; the when below only
    // turns its result into text, colour and button.
    val line = FwOffer.kind(running = ui.running,
        remoteUpdating = info?.updating == true, checking = ui.checking,
        done = phase == FwPhase.Done, failed = phase == FwPhase.Failed,
        offered = FwOffer.offered(offer), hasRelease = manifest != null,
        upToDate = offer == FwOfferKind.UpToDate)

    // Defaults for kinds with no branch below: the installed version or a dash, in ink, on one
    // line, with no button.
    var button: Pair<String, () -> Unit>? = null; var tall = false
    var color = Ink; var text = installed.ifEmpty { "–" }
    when (line) {
        FwLineKind.UpToDate -> {
            button = null; tall = false
            color = Ink
            // Example: version "2.4.1" shows as "2.4.1  ✓".
            text = "$installed  ✓"
        }
        FwLineKind.Done -> {
            color = Mtc.good
            button = null; tall = false
            text = L10n.f("fw.done", ui.doneVersion)
        }
        FwLineKind.Offered -> {
            color = Mtc.deep
            // Example: "2.4.1 → 2.5.0"; cable-only offers add a note and switch to the smaller,
            // three-line style.
            text = "$installed → ${manifest!!.version}"
            when (offer) {
                FwOfferKind.CableOnce -> { text = "$text  ·  " + L10n.t("fw.cable.once"); tall = true }
                FwOfferKind.CableOnly -> { text = "$text  ·  " + L10n.t("fw.cable.only"); tall = true }
                else -> {}
            }
            // The button depends on the offer: steps for cable offers, a confirmation for network
            // offers.
            button = offerButton(ctx, offer, info, manifest)
        }
        FwLineKind.Failed -> {
            // Кнопка остаётся — с ней можно повторить. Красный только текст.
            button = offerButton(ctx, offer, info, manifest); tall = true
            // The failure text comes from FwManager, not from the phase value.
            color = Mtc.bad; text = FwManager.errorText(ui)
        }
        FwLineKind.Progress -> {
            when (ui.phase) {
                // Download and upload show a percentage; the other phases show fixed texts, and
                // any phase not listed reads as restarting.
                FwPhase.Downloading -> text = L10n.f("fw.downloading", ui.pct)
                FwPhase.Checking -> text = L10n.t("fw.checking")
                FwPhase.Uploading -> text = L10n.f("fw.uploading", ui.pct)
                FwPhase.Verifying -> text = L10n.t("fw.verifying")
                else -> text = L10n.t("fw.restarting")
            }
            color = Mtc.info
            // Cancel appears only while FwManager allows it.
            button = if (FwManager.canCancel) {
                L10n.t("fw.cancel") to { FwManager.cancelDownload() }
            } else null
        }
        FwLineKind.OtherUpdating -> {
            color = Mtc.info
            // Another process is updating the board, so the line shows the board's own state text.
            text = L10n.state(MachineState.from(info!!))
        }
        FwLineKind.CheckingRelease -> { color = Mtc.info; text = L10n.t("fw.checking.release") }
        // Остальное — просто версия.
        else -> {}
    }
    // Сбой проверки обновлений — поверх остального, красным.
    if (ui.checkFailed && FwOffer.checkFailedApplies(line)) {
        val head = if (line == FwLineKind.Offered) "$installed → ${manifest!!.version}" else installed
        // With no version known the line shows only the failure text, without a leading separator.
        text = if (head.isNotEmpty()) "$head  ·  " + L10n.t("fw.check.failed")
               else L10n.t("fw.check.failed")
        color = Mtc.bad
        tall = true
    }
    // Плата через удалённое подключение: только версия, без кнопки.
    val relayed = info?.viaRemote == true
    if (relayed) { color = Ink; text = installed.ifEmpty { "–" }; button = null; tall = false }
    Column {
        Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicText(L10n.t("printer.firmware"),
                modifier = Modifier.padding(end = 10.dp),
                style = TextStyle(color = Mtc.muted, fontSize = 12.5.sp),
                maxLines = 1)
            // tall lowers the font to 11.5 sp and allows three lines, for the longer messages.
            BasicText(text,
                modifier = Modifier.weight(1f),
                style = TextStyle(color = color, fontSize = if (tall) 11.5.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End),
                maxLines = if (tall) 3 else 1, overflow = TextOverflow.Ellipsis)
            if (button != null) {
                val (bt, ba) = button
                // The pair is split into its label and action, and the action runs on click.
                SmallButton(bt, Modifier.padding(start = 8.dp)) { ba() }
            }
            // Ручная перепроверка обновлений.
            if (!relayed && FwOffer.refreshVisible(info, ui)) {
                RefreshButton(enabled = !ui.checking) { FwManager.refreshNow() }
            }
        }
        // The divider is always drawn, so FirmwareLine works only above another row or above the
        // overlay's button row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Mtc.line))
    }
}

/** The button's label/onClick for an offer, or null when no button is shown. */
private fun offerButton(
    ctx: android.content.Context, offer: FwOfferKind,
    board: BoardInfo?, manifest: FwManifest?
): Pair<String, () -> Unit>? {
    // Without a release manifest no button is offered, whatever the offer kind.
    if (manifest == null) return null
    return when (offer) {
        // Both cable offers open the same steps dialog; the difference shows only in the line's
        // text.
        FwOfferKind.CableOnce, FwOfferKind.CableOnly ->
            L10n.t("fw.how") to { showSteps(ctx, manifest) }
        FwOfferKind.Network -> {
            // A network update needs the board for the confirmation and start call, so without one
            // there is no button.
            if (board == null) return null
            L10n.t("fw.update") to {
                confirmUpdate(ctx, board, manifest)
            }
        }
        else -> null
    }
}

private fun confirmUpdate(ctx: android.content.Context, board: BoardInfo, manifest: FwManifest) {
    // Release notes come in the current L10n code and are trimmed.
    var notes = manifest.notesFor(L10n.code).trim()
    // Example: 2 000 characters of notes keep the first 1 500, trailing whitespace is trimmed, and
    // "…" is appended.
    if (notes.length > 1500) notes = notes.take(1500).trimEnd() + "…"
    // The message states the current and target versions; the notes section is added only when
    // there are notes.
    AlertDialog.Builder(ctx)
        .setTitle(L10n.t("fw.confirm.title"))
        .setMessage(
            L10n.f("fw.confirm", board.firmware, manifest.version)
                + if (notes.isNotEmpty()) "\n\n" + L10n.f("fw.notes", manifest.version) + "\n" + notes else ""
        )
        .setPositiveButton(android.R.string.ok) { _, _ -> FwManager.start(board, manifest) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Information only: the OK button just closes the dialog.
 */
private fun showSteps(ctx: android.content.Context, manifest: FwManifest) {
    AlertDialog.Builder(ctx)
        .setTitle(L10n.t("fw.steps.title"))
        .setMessage(L10n.f("fw.steps", manifest.version))
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

@Composable
private fun RefreshButton(enabled: Boolean, onClick: () -> Unit) {
    // Shared by the background and border so the disabled grey fill follows the rounded corners.
    val shape = RoundedCornerShape(9.dp)
    val tip = L10n.t("fw.refresh.tip")
    // clickable(enabled = …) blocks taps while disabled, and the grey fill and border show that
    // state.
    Box(
        modifier = Modifier
            .padding(start = 6.dp)
            .size(width = 26.dp, height = 24.dp)
            .background(if (enabled) Color.White else Color(0xFFEAEAEA), shape)
            .border(
                1.2.dp,
                if (enabled) Mtc.purple else Color(0xFFC0C0C0),
                shape
            )
            .clickable(
                enabled = enabled,
                onClickLabel = tip,
                onClick = onClick,
            )
            .semantics { contentDescription = tip },
        contentAlignment = Alignment.Center,
    ) {
        // A text glyph rather than a drawn icon, tinted grey when disabled.
        BasicText(
            "⟳",
            style = TextStyle(
                color = if (enabled) Mtc.deep else Color(0xFF888888),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

// Printer glyph, drawn on a 24-unit grid scaled to the canvas width.
@Composable
private fun PrinterGlyph(size: Dp, color: Color) {
    // Drawn on a 24-unit grid so one path serves the 16 dp, 18 dp, 24 dp and 72 dp uses.
    Canvas(Modifier.size(size)) {
        val s = this.size.width / 24f
        // Printer icon, viewBox 24: paper sheet, body, feed slot, button dot.
        drawRect(color, Offset(6f * s, 3f * s), androidx.compose.ui.geometry.Size(12f * s, 5f * s))
        // The top corners are rounded with quadratic curves of radius 2 units, and the bottom
        // steps down between x = 6 and 18 to y = 21 for the output tray.
        val body = Path().apply {
            moveTo(4f * s, 9f * s)
            lineTo(20f * s, 9f * s)
            quadraticTo(22f * s, 9f * s, 22f * s, 11f * s)
            lineTo(22f * s, 17f * s)
            lineTo(18f * s, 17f * s)
            lineTo(18f * s, 21f * s)
            lineTo(6f * s, 21f * s)
            lineTo(6f * s, 17f * s)
            lineTo(2f * s, 17f * s)
            lineTo(2f * s, 11f * s)
            quadraticTo(2f * s, 9f * s, 4f * s, 9f * s)
            close()
        }
        drawPath(body, color)
        // On a white glyph the slot is fully transparent, because a white slot on white would
        // vanish anyway; on other colours it is painted white.
        drawRect(Color.White.copy(alpha = if (color == Color.White) 0f else 1f),
            Offset(8f * s, 17f * s), androidx.compose.ui.geometry.Size(8f * s, 3f * s))
        // The button dot takes purple on a white glyph, which is the same colour as the purple
        // tile behind it, so it reads as a hole.
        drawCircle(if (color == Color.White) Mtc.purple else Color.White,
            1f * s, Offset(18f * s, 13f * s))
    }
}

@Composable
private fun WifiGlyph() {
    // A 16×14 dp box over an 18×14 viewBox, so x is scaled by 16/18 and y by 1.
    Canvas(Modifier.size(width = 16.dp, height = 14.dp)) {
        wifiArcs(this, Mtc.purple, stroke = 2.2f)
    }
}

// Shared Wi-Fi arcs — viewBox 18×14: M1 5a11 11 0 0 1 16 0 / M4 8.5a7 7 0 0 1 10 0 / M7 12a3 3 0 0 1 4 0
private fun wifiArcs(d: DrawScope, c: Color, stroke: Float) {
    // sx and sy are computed separately, so non-square canvases stretch the arcs; the stroke is
    // scaled by sx only.
    val sx = d.size.width / 18f
    val sy = d.size.height / 14f
    val st = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke * sx, cap = androidx.compose.ui.graphics.StrokeCap.Round)
    // Draws the top part of a circle of radius r through (x0,y0) and (x1,y0); the centre lies
    // below the chord, by sqrt(r² − h²) where h is half the chord.
    fun arc(x0: Float, y0: Float, x1: Float, r: Float) {
        val h = (x1 - x0) / 2f
        val cy = y0 + sqrt(r * r - h * h)
        // The sweep is the angle the chord spans at the centre, placed around 270° (straight up).
        // The chord must not exceed 2r, or sqrt gives NaN.
        val sweep = Math.toDegrees(2.0 * asin((h / r).toDouble())).toFloat()
        d.drawArc(
            color = c, startAngle = 270f - sweep / 2f, sweepAngle = sweep, useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(((x0 + x1) / 2f - r) * sx, (cy - r) * sy),
            size = androidx.compose.ui.geometry.Size(2 * r * sx, 2 * r * sy),
            style = st,
        )
    }
    // Outer arc: h = 8 and r = 11 put the centre at y ≈ 5 + 7.55 = 12.55 with a sweep of
    // 2·asin(8/11) ≈ 93.3°.
    arc(1f, 5f, 17f, 11f)
    arc(4f, 8.5f, 14f, 7f)
    // Inner arc: h = 2 and r = 3 put the centre at y ≈ 14.24 with a sweep of ≈ 83.6°.
    arc(7f, 12f, 11f, 3f)
}

/**
 * Holds composable lambdas so PrinterBoxContent can pick the cloud card with the same (Modifier)
 * shape as the inline Wi-Fi card.
 */
internal object PrinterCards {
    val wifiGlyph: @Composable () -> Unit = { WifiGlyph() }

    /**
     * Wraps CloudRows as ColumnScope content so SpecCard can take it as its content parameter.
     */
    val cloudRows: @Composable ColumnScope.() -> Unit = { CloudRows() }

    val cloudGlyph: @Composable () -> Unit = { CloudGlyph(size = 16.dp, color = Mtc.purple) }

    val printerGlyph: @Composable () -> Unit = { PrinterGlyph(size = 16.dp, color = Mtc.purple) }

    /**
     * Built from cloudGlyph and cloudRows, which are read only when the lambda runs, so the order
     * of declaration does not matter.
     */
    val cloudCard: @Composable (modifier: Modifier) -> Unit = { m: Modifier ->
        SpecCard(modifier = m, label = L10n.t("spec.cloud"), glyph = cloudGlyph, content = cloudRows)}
}
