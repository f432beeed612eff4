/*
 * Builds the print screen for one picked file. PrintSheet shows the loading line or the pick's
 * error, and otherwise hands over to SheetBody. There, a SheetState remembered for each pick holds
 * every choice, and a PreviewWorker renders pages in the background. Each control writes into
 * SheetState, and most then call st.changed(). The printer list is rebuilt when Driver.dirRev or
 * st.rev changes. A new document or look key makes the worker regenerate, and only results of the
 * latest generation redraw the big page. Print turns the state into a PrintChoice, hands it to
 * FilePrint.submit and then calls onPrinted.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.core.PageParity
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.core.SheetFit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The print sheet: a picked file's pages as the printer will print them, the printers it goes to,
 * copies, pages, paper, orientation, the office layout options and the print options, and Print.
 * While the file is still loading ([pick] null) it shows the [preparing] line; a pick that cannot
 * be printed shows its reason. Print hands the job to the queue and calls [onPrinted]; Cancel
 * calls [onClose], after which the caller discards what was loaded.
 */
@Composable
fun PrintSheet(pick: FilePrint.Picked?, preparing: String?, onPrinted: () -> Unit, onClose: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxSize().background(Color.White, shape).border(1.2.dp, Mtc.cardLine, shape)
            .verticalScroll(rememberScrollState()).padding(18.dp),
    ) {
        BasicText(L10n.t("file.title"), style = TextStyle(color = Mtc.deep, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
        // The cases are checked in order: no pick yet, then a pick that carries an error key, then
        // the full sheet.
        when {
            pick == null -> {
                Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Spinner()
                    // preparing, when given, replaces the generic opening line and adds the note
                    // below it.
                    BasicText(preparing ?: L10n.t("file.opening"), Modifier.padding(start = 10.dp), Muted)
                }
                if (preparing != null) BasicText(L10n.t("file.preparing.note"), Modifier.padding(top = 8.dp), Muted)
                SmallButton(L10n.t("file.cancel"), Modifier.padding(top = 16.dp), onClick = onClose)
            }
            pick.error != null -> {
                // pick.error is a string key and is translated here.
                BasicText(L10n.t(pick.error), Modifier.padding(top = 16.dp), TextStyle(color = Mtc.bad, fontSize = 13.sp))
                SmallButton(L10n.t("file.close"), Modifier.padding(top = 16.dp), onClick = onClose)
            }
            else -> SheetBody(pick, onPrinted, onClose)
        }
    }
}

@Composable
private fun SheetBody(pick: FilePrint.Picked, onPrinted: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A new state is made for each pick, so choices from an earlier file never carry over. The
    // scope is the composition's and is cancelled when the sheet leaves.
    val st = remember(pick) { SheetState(pick, scope) }
    // Results from a generation older than the last regenerate are not shown.
    val worker = remember(st) { PreviewWorker { _, gen -> if (gen == st.generation) st.previewRev++ } }
    // The worker runs as long as this state lives. The disposal ReadyDisposer builds gets the
    // state, the directory watch started here and the worker.
    DisposableEffect(st) {
        worker.start()
        ReadyDisposer(st, Driver.directory.watch(), worker)
    }
    // Read so the sheet follows the printers coming and going, and every change of the choice.
    val dirRev by Driver.dirRev.collectAsState()
    val rev = st.rev
    // printTargets runs again only when dirRev or rev changes, not on every recomposition.
    val targets = remember(dirRev, rev) { Driver.printTargets() }
    val online = targets.filter { it.online }
    // look is derived from the online printers, so a printer going online or offline can change
    // look.key and restart the preview below.
    val look = st.look(online)
    // Keyed on the document and look.key. A change asks the worker to regenerate, stores the
    // generation it returns and asks first for the current page and the strip pages nearest it.
    LaunchedEffect(st.doc, look.key) {
        st.generation = worker.regenerate(st.doc, look)
        worker.want(st.cur, nearest(st.visible, st.cur, st.pages.count))
    }
    LaunchedEffect(st.doc) {
        // Only PDFs are checked for mixed page sizes, read on the IO dispatcher. The read restarts
        // when the document changes and is cancelled when the sheet leaves.
        if (st.doc is PreviewWorker.Doc.Pdf) st.mixed = withContext(Dispatchers.IO) { readyMixedSizes(st.doc) }
    }
    // Turning the page asks for the new current page and its neighbours without regenerating.
    LaunchedEffect(st.cur) { worker.want(st.cur, nearest(st.visible, st.cur, st.pages.count)) }

    // ── preview: the big page, then the strip ──
    val count = st.pages.count
    val previewRev = st.previewRev
    // The big page is re-read when the worker reports a page of the current generation or when the
    // page changes; it is null while that page is not ready.
    val big = remember(previewRev, st.cur) { worker.big(st.cur) }
    Box(Modifier.padding(top = 12.dp).fillMaxWidth().height(360.dp).background(Mtc.tint, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center) {
        // Checked in order: a relayout in progress hides any image, then a ready image shows, then
        // a failed render is reported, and otherwise the page is still being made.
        when {
            st.busy -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spinner()
                BasicText(L10n.t("file.preview.relayout"), Modifier.padding(top = 8.dp), Muted)
                BasicText(L10n.t("file.preview.relayout.note"), style = Muted)
            }
            big != null -> Image(big.image.asImageBitmap(), null, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
            worker.failed(st.cur) -> BasicText(L10n.t("file.preview.failed"), style = TextStyle(color = Mtc.bad, fontSize = 12.5.sp))
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                Spinner(); BasicText(L10n.t("file.preview.making"), Modifier.padding(start = 8.dp), Muted)
            }
        }
    }
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // cur is zero-based. ‹ is off on the first page, and the label shows cur + 1, so index 0
        // of 5 pages reads as page 1 of 5.
        SmallButton("‹", enabled = st.cur > 0) { st.go(st.cur - 1) }
        BasicText(L10n.f("file.preview.page", st.cur + 1, count), Modifier.padding(horizontal = 10.dp),
            TextStyle(color = Mtc.ink, fontSize = 12.5.sp))
        SmallButton("›", enabled = st.cur < count - 1) { st.go(st.cur + 1) }
        // A page left out by the range or the parity can still be viewed; it is only marked as
        // skipped.
        if (!st.pages.prints(st.cur)) BasicText(L10n.t("file.preview.skip"), Modifier.padding(start = 10.dp),
            TextStyle(color = Mtc.amberText, fontSize = 12.sp))
    }
    st.layoutNote?.let { BasicText(it, Modifier.padding(top = 4.dp), TextStyle(color = Mtc.bad, fontSize = 12.sp)) }
    // The strip's items are just the page indices 0 to count − 1, remade only when the count
    // changes.
    val items = remember(count) { List(count) { it } }
    val list = rememberLazyListState()
    LaunchedEffect(list, count) {
        // Each change in which strip cells are on screen goes to PreviewFlowCollector along with
        // the worker. The collection restarts when the list state or the count changes.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.map { it.index } }.collect(PreviewFlowCollector(st, worker, count))
    }
    val cell = remember(items, st, worker) { PreviewItemContent(items, st, worker) }
    // Each cell is keyed by its page index, so it keeps its identity as the strip scrolls.
    val itemKey = remember(items) { ItemKey({ i, _ -> i }, items) }
    LazyRow(Modifier.padding(top = 6.dp).fillMaxWidth(), state = list) {
        items(items.size, key = { itemKey(it)!! }, contentType = ItemContentType(items)) { i -> with(cell) { invoke(i) } }
    }
    BasicText(L10n.t("file.preview.hint"), Modifier.padding(top = 4.dp), Muted)

    // ── printers ──
    Label(L10n.t("file.printer"))
    // With no printer listed, the line tells whether the directory is still sweeping or has found
    // none.
    if (targets.isEmpty()) BasicText(L10n.t(if (Driver.directory.sweeping) "file.printer.searching" else "file.printer.none"), style = Muted)
    // Offline printers are still listed and can be picked; only their name gains an offline tag.
    // Picks are kept by serial, and each toggle marks the state changed.
    targets.forEach { e ->
        Check(e.name + if (e.online) "" else "  ·  " + L10n.t("state.offline"), st.picks.has(e.serial)) {
            st.picks.toggle(e.serial); st.changed()
        }
    }
    // The all/none button appears only with more than one printer. Its label offers none when
    // allOf reports every listed serial already picked.
    if (targets.size > 1) {
        val serials = targets.map { it.serial }
        SmallButton(L10n.t(if (st.picks.allOf(serials)) "file.printer.unall" else "file.printer.all"), Modifier.padding(top = 4.dp)) {
            st.picks.selectAllOrNone(serials); st.changed()
        }
        BasicText(L10n.t("file.printer.each"), style = Muted)
    }

    // ── copies ──
    Label(L10n.t("file.copies"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        SmallButton("−", enabled = st.copies > 1) { setCopies(st, st.copies - 1) }
        // Typing keeps digits only, at most three, so "1a2" becomes "12". An empty field does not
        // parse and leaves copies as they were.
        Field(st.copiesText, Modifier.padding(horizontal = 8.dp).width(64.dp)) { t ->
            st.copiesText = t.filter { it.isDigit() }.take(3)
            // keepText lets the field show what was typed, such as "03", while copies becomes 3.
            st.copiesText.toIntOrNull()?.let { setCopies(st, it, keepText = true) }
        }
        SmallButton("+", enabled = st.copies < st.maxCopies) { setCopies(st, st.copies + 1) }
    }
    // Shown after a request above maxCopies was cut down; the next call to setCopies recomputes
    // it.
    if (st.copiesCut) BasicText(L10n.f("file.copies.max", st.maxCopies), style = TextStyle(color = Mtc.amberText, fontSize = 12.sp))

    // ── pages ──
    Label(L10n.t("file.range"))
    // Every keystroke reparses the range, and the typed text is kept as it is even when invalid.
    Field(st.rangeText, Modifier.fillMaxWidth(), L10n.t("file.range.hint")) { t ->
        st.rangeText = t; st.pages.setRange(t); st.changed()
    }
    if (!st.pages.rangeValid) BasicText(L10n.f("file.range.bad", count), style = TextStyle(color = Mtc.bad, fontSize = 12.sp))
    Chips(listOf(PageParity.All to "file.parity.all", PageParity.Odd to "file.parity.odd", PageParity.Even to "file.parity.even"),
        st.pages.parity) { st.pages.setParity(it); st.changed() }
    // pages holds zero-based indices; the summary prints them one-based, so [0, 2] reads as 1, 3.
    val chosen = st.pages.pages
    BasicText(
        when {
            chosen.isEmpty() -> L10n.t("file.pick.none")
            chosen.size == count -> L10n.f("file.pick.all", count)
            else -> L10n.f("file.pick.some", chosen.size, count, chosen.joinToString(", ") { "${it + 1}" })
        },
        Modifier.padding(top = 4.dp), TextStyle(color = if (chosen.isEmpty()) Mtc.bad else Mtc.muted, fontSize = 12.sp),
    )

    // ── paper and orientation ──
    if (!st.isOffice) {
        Label(L10n.t("file.paper"))
        // PDFs get an extra first choice, null, for the document's own page size; other kinds
        // offer only the Paper entries.
        val papers = (if (pick.kind == PaperFit.Kind.Pdf) listOf<Pair<Paper?, String>>(null to L10n.t("file.paper.doc")) else emptyList()) +
            Paper.entries.map { it to it.key }
        // translate is off because the labels are already final: the null entry was translated
        // above, and each paper shows its key unchanged.
        Chips(papers, st.paper, translate = false) { st.paper = it; st.changed() }
    }
    if (st.turnable) {
        Label(L10n.t("file.orient"))
        Chips(listOf(PageTurn.Auto to "file.orient.auto", PageTurn.Portrait to "file.orient.portrait",
            PageTurn.Landscape to "file.orient.landscape"), st.shownTurn) { st.chooseTurn(it); st.changed() }
    }

    // ── spreadsheets ──
    if (st.excel) {
        Label(L10n.t("file.excel.sheets"))
        // Sheets with zero pages are still listed, tagged empty, and can be toggled.
        st.info?.sheets?.forEach { sh ->
            Check(sh.name + if (sh.pages == 0) "  ·  " + L10n.t("file.excel.empty") else "", st.sheetOn(sh.index)) { st.toggleSheet(sh.index) }
        }
        Check(L10n.t("file.excel.grid"), st.gridShown) { st.toggleGrid() }
        Label(L10n.t("file.excel.fit"))
        Chips(listOf(SheetFit.AsFile to "file.excel.fit.file", SheetFit.Page to "file.excel.fit.page",
            SheetFit.Width to "file.excel.fit.width"), st.want.fit) { st.setFit(it) }
    }

    // ── print options ──
    Label(L10n.t("file.options"))
    // o is the options as they apply to this file and is what the labels show, while the darkness
    // buttons step the stored st.opt.
    val o = st.shown(st.opt)
    Row(verticalAlignment = Alignment.CenterVertically) {
        SmallButton(L10n.t("file.dark.light")) { st.changeOpt(st.opt.copy(darkness = st.opt.darkness - 1)) }
        BasicText(L10n.f("file.options.dark", o.darkness), Modifier.padding(horizontal = 10.dp), TextStyle(color = Mtc.ink, fontSize = 12.5.sp))
        SmallButton(L10n.t("file.dark.dark")) { st.changeOpt(st.opt.copy(darkness = st.opt.darkness + 1)) }
    }
    // dupWhy has three outcomes: an empty string hides the duplex row, null shows it enabled, and
    // any other value is a string key telling why it is shown disabled.
    val why = st.dupWhy()
    if (why != "") {
        Check(L10n.t("file.duplex"), st.dupOn, enabled = why == null) { st.setDuplex(!st.opt.duplex) }
        if (why != null) BasicText(L10n.t(why), style = Muted)
    }
    if (st.fitOffered) {
        // While fitting is on, the label carries the margin, formatted by SheetState.mm.
        Check(if (o.fullBleedFit) L10n.f("file.options.fit.on", SheetState.mm(o.fullBleedMarginMm)) else L10n.t("file.options.fit.off"), o.fullBleedFit) {
            st.changeOpt(st.opt.copy(fullBleedFit = !st.opt.fullBleedFit))
        }
        if (o.fullBleedFit) Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(L10n.t("file.fit.inline"), style = Muted)
            // Each keystroke goes through typedMargin, and leaving the field (losing focus) calls
            // marginLeft.
            Field(st.marginText, Modifier.padding(start = 8.dp).width(64.dp).onFocusChanged { if (!it.isFocused) st.marginLeft() }) { st.typedMargin(it) }
            BasicText(" mm", style = Muted)
        }
        st.bleedNote(worker)?.let { BasicText(it, Modifier.padding(top = 4.dp), Muted) }
    }
    // Reset and save appear only while differs() reports the options changed.
    if (st.differs()) {
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Pill(L10n.t("file.options.changed"), Mtc.amberText)
            SmallButton(L10n.t("file.options.reset"), Modifier.padding(start = 8.dp)) { st.resetOpt() }
            SmallButton(L10n.t("file.options.save"), Modifier.padding(start = 8.dp)) { st.saveAsDefault() }
        }
        BasicText(L10n.t("file.options.hint"), Modifier.padding(top = 4.dp), Muted)
    }
    st.optSaved?.let { BasicText(it, Modifier.padding(top = 4.dp), TextStyle(color = Mtc.good, fontSize = 12.sp)) }

    // ── actions ──
    val printers = st.picks.targets(targets.map { it.serial })
    // Print is enabled only with a ready page choice, at least one printer and no relayout in
    // progress.
    val ready = st.pages.ready && printers.isNotEmpty() && !st.busy
    val n = chosen.size
    // The label key follows the pages and copies, plus a printer count above one. For example, 3
    // pages, 2 copies and 2 printers give file.print.pages.copies with 3 and 2, followed by
    // file.print.printers with 2.
    val label = when {
        st.busy -> L10n.t("file.print.busy")
        printers.isEmpty() -> L10n.t("file.printer.pick")
        else -> L10n.f(when {
            n == 1 && st.copies == 1 -> "file.print.one"
            n == 1 -> "file.print.one.copies"
            st.copies == 1 -> "file.print.pages"
            else -> "file.print.pages.copies"
        }, n, st.copies) + if (printers.size > 1) L10n.f("file.print.printers", printers.size) else ""
    }
    Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
        SmallButton(L10n.t("file.cancel"), onClick = onClose)
        MtcButton(label, primary = true, enabled = ready) {
            // The choice is built from the state at the moment of the tap, so every edit made
            // before it is included.
            val c = st.choice(printers)
            FilePrint.submit(pick, c.paper, c.copies, c.pages, c.printers, c.turn, c.officePdf, c.options)
            onPrinted()
        }
    }
}

/** What Print hands to the queue: the chosen pages (null for all), copies, paper, turn, the
 *  converted office file, the printers and the options as they apply to this file. */
private fun SheetState.choice(printers: List<String>): PrintChoice =
    PrintChoice(pages.jobPages, copies, paper, shownTurn, officePdf, printers, shown(opt))

/** Sets the copies within 1 and what the pages allow; the field keeps what was typed when asked. */
private fun setCopies(st: SheetState, n: Int, keepText: Boolean = false) {
    // Clamped to 1..maxCopies. With maxCopies 5, asking for 12 gives 5 and sets copiesCut; asking
    // for 0 gives 1 and clears it.
    st.copies = n.coerceIn(1, st.maxCopies)
    st.copiesCut = n > st.maxCopies
    // The field is rewritten unless it is to be kept and the value survived the clamp. Typed "03"
    // stays "03" at 3 copies, while typed "12" with maxCopies 5 becomes "5".
    if (!keepText || n != st.copies) st.copiesText = "${st.copies}"
    st.changed()
}

/** Whether the page shown reaches the paper edge, as the options treat it; null while unknown. */
private fun SheetState.bleedNote(worker: PreviewWorker): String? {
    // Null until the worker knows whether the current page reaches the edge; after that the note
    // follows the options as they apply to this file.
    val bled = worker.bleed(cur) ?: return null
    val o = shown(opt)
    return when {
        !bled -> L10n.t("file.options.nobleed")
        o.fullBleedFit -> L10n.f("file.options.bleed.fit", SheetState.mm(o.fullBleedMarginMm))
        else -> L10n.t("file.options.bleed.actual")
    }
}

@Composable
private fun Label(text: String) {
    // A section heading, 14dp below what comes before it and 4dp above its controls.
    BasicText(text, Modifier.padding(top = 14.dp, bottom = 4.dp), SectionTitle)
}

/** One tickable row. */
@Composable
private fun Check(text: String, on: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled row is still drawn but ignores taps, with its box border and text turned gray.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(18.dp).height(18.dp).background(if (on) Mtc.purple else Color.White, RoundedCornerShape(4.dp))
            .border(1.4.dp, if (enabled) Mtc.purple else Mtc.gray, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
            if (on) BasicText("✓", style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold))
        }
        BasicText(text, Modifier.padding(start = 10.dp), TextStyle(color = if (enabled) Mtc.ink else Mtc.gray, fontSize = 13.sp))
    }
}

/** A row of choices, the chosen one filled; labels are string keys unless [translate] is off. */
@Composable
private fun <T> Chips(options: List<Pair<T, String>>, chosen: T, translate: Boolean = true, onPick: (T) -> Unit) {
    // The chosen chip is found by equality with each option's value, so for paper a null choice
    // fills the document-size chip.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (v, key) ->
            val on = v == chosen
            Box(Modifier.background(if (on) Mtc.purple else Color.White, RoundedCornerShape(14.dp))
                .border(1.dp, Mtc.purple, RoundedCornerShape(14.dp)).clickable { onPick(v) }
                .padding(horizontal = 12.dp, vertical = 5.dp)) {
                BasicText(if (translate) L10n.t(key) else key,
                    style = TextStyle(color = if (on) Color.White else Mtc.deep, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

/** A one-line outlined text field with a muted hint while empty. */
@Composable
private fun Field(value: String, modifier: Modifier, hint: String = "", onChange: (String) -> Unit) {
    // The hint is drawn in the same box under the field, only while the value is empty; the field
    // stays on one line.
    Box(modifier.border(1.2.dp, Mtc.purple, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 7.dp)) {
        if (value.isEmpty() && hint.isNotEmpty()) BasicText(hint, style = Muted)
        BasicTextField(value, onChange, Modifier.fillMaxWidth(), textStyle = TextStyle(color = Mtc.ink, fontSize = 13.sp), singleLine = true)
    }
}
