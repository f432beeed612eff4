/*
 * Holds the Compose state of the print sheet for one picked file and the actions that change it.
 * Page, copy and option changes all end in changed(), which bumps rev and clamps copies to what
 * the page count allows. For office documents, option changes go through relayout(), which
 * converts the document on the IO dispatcher inside the given scope, caches each Layout by its
 * options key, and hands the result to apply() to swap pages and the preview document. The field
 * want holds the requested options and opts the applied ones, and busy blocks page moves while a
 * conversion runs. close() must be called when the sheet goes away, so that late results are
 * dropped.
 */
package com.calvetor.np2900w.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.core.JobPrintOptions
import com.calvetor.np2900w.core.OfficeKind
import com.calvetor.np2900w.core.OfficeLayoutInfo
import com.calvetor.np2900w.core.OfficeOptions
import com.calvetor.np2900w.core.PageChoice
import com.calvetor.np2900w.core.PageOrder
import com.calvetor.np2900w.core.PageParity
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.core.PrinterDirectory
import com.calvetor.np2900w.core.PrinterPick
import com.calvetor.np2900w.core.SheetFit
import com.calvetor.np2900w.office.CancelFlag
import com.calvetor.np2900w.office.OfficeConverter

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** State of the print sheet for one picked file: page choice, copies, paper,
 * office layout options and the per-job print options. */
class SheetState(val pick: FilePrint.Picked, private val scope: CoroutineScope) {
    /**
     * The count is at least 1, so a file that reports zero pages still has one page to choose.
     */
    var pages by mutableStateOf(PageChoice(pick.pages.coerceAtLeast(1)))
    var rev by mutableIntStateOf(0)
    var generation = 0
    var copies by mutableIntStateOf(1)
    var copiesText by mutableStateOf("1")
    var copiesCut by mutableStateOf(false)
    var rangeText by mutableStateOf(""); var rangeOpen by mutableStateOf(false)
    /**
     * PDFs start with no fixed paper (null) and keep their own page sizes; image files start on
     * A4.
     */
    var paper by mutableStateOf<Paper?>(if (pick.kind == PaperFit.Kind.Pdf) null else Paper.A4)
    var mixed by mutableStateOf(false)
    var turn by mutableStateOf(PageTurn.Auto)
    var cur by mutableIntStateOf(0)
    var previewRev by mutableIntStateOf(0)
    /** Indexes of the preview cells currently on screen. */
    val visible = HashSet<Int>()
    var doc by mutableStateOf<PreviewWorker.Doc>(
        if (pick.kind == PaperFit.Kind.Pdf) PreviewWorker.Doc.Pdf(pick.files[0]) else PreviewWorker.Doc.Images(pick.files))
    var opts by mutableStateOf(OfficeOptions.Default)
    var want by mutableStateOf(OfficeOptions.Default)
    var info by mutableStateOf(pick.officeInfo)
    var busy by mutableStateOf(false)
    /** Message shown after a re-layout failed. */
    var layoutNote by mutableStateOf<String?>(null)
    /**
     * Converted layouts keyed by OfficeOptions.key; init seeds the default layout from the pick,
     * so going back to default options needs no conversion.
     */
    private val layouts = HashMap<String, Layout>()
    /**
     * The flag of the conversion in flight, cancelled by a newer relayout() or by close().
     */
    private var layoutCancel: CancelFlag? = null
    var closed = false

    val isOffice: Boolean get() = pick.office != null

    /** Which printer this file goes to. */
    val picks: PrinterPick

    init {
        picks = run {
            val targets = Driver.printTargets()
            // Prefer the printer the job went to before, then the saved one, as
            // long as it is still a target; otherwise the first target, then
            // whichever serial is plausible.
            val done = pick.again?.printerSerial.orEmpty()
            val saved = Driver.settings.printerSerial
            // Example: an earlier serial that is no longer a target loses to a saved serial that
            // is one; with no targets at all, a 12-character earlier serial wins, then any
            // non-empty saved one, else null; the match ignores case.
            val prefer = listOf(done, saved)
                .firstOrNull { s -> s.length == 12 && targets.any { it.serial.equals(s, true) } }
                ?: targets.firstOrNull()?.serial
                ?: done.takeIf { it.length == 12 }
                ?: saved.takeIf(String::isNotEmpty)
            PrinterPick(prefer)
        }
        if (isOffice) layouts[OfficeOptions.Default.key] =
            Layout(pick.files[0], pick.officeInfo, pick.pages)
    }

    var opt by mutableStateOf(
        (pick.again?.doc?.options ?: JobPrintOptions.of(Driver.settings.printSettings())).normal())
    /**
     * The options panel starts open only when the effective options differ from the defaults.
     */
    var optOpen by mutableStateOf(!shown(opt).sameAs(defaults))
    var optSaved by mutableStateOf<String?>(null)
    var marginText by mutableStateOf(mm(opt.fullBleedMarginMm))

    class Layout(val pdf: File, val info: OfficeLayoutInfo?, val pages: Int)

    val maxCopies: Int get() {
        val span = pages.pages.size.coerceAtLeast(1)
        // Duplex adds one side before rounding down to an even count: 3 pages give 4 sides, 4
        // pages give 5 and then 4, and without duplex 5 pages stay 5.
        val pc = span + if (opt.duplex) 1 else 0
        val sides = if (opt.duplex) pc.let { it / 2 * 2 } else pc
        return PageOrder.maxCopiesFor(sides)
    }
    fun clampCopies() {
        val m = maxCopies
        // Only lowers the count; copiesCut records that it was cut.
        if (copies > m) { copies = m; copiesText = "$m"; copiesCut = true }
    }
    fun changed() { rev++; clampCopies() }
    /**
     * Ignored while busy, because the page index would point into a layout that is about to be
     * replaced.
     */
    fun go(page: Int) { if (!busy) cur = page.coerceIn(0, pages.count - 1) }
    fun togglePage(page: Int) { if (busy) return; pages.toggle(page); changed() }
    /** Marks the sheet closed and cancels a layout still running. */
    fun close() { closed = true; layoutCancel?.cancel() }

    val turnable: Boolean get() = if (isOffice)
        /**
         * Spreadsheets cannot be turned.
         */
        !pick.office!!.spreadsheet && info?.kind != OfficeKind.Calc
    else true
    /**
     * For office files the orientation lives in the requested options, because it is part of the
     * layout.
     */
    val shownTurn: PageTurn get() = if (isOffice) want.turn else turn
    /** Office documents are laid out again for a new orientation. */
    fun chooseTurn(t: PageTurn) {
        if (isOffice) {
            if (want.turn != t) relayout(want.copy(turn = t))
            return
        }
        turn = t
    }
    val excel get() = isOffice && info?.kind == OfficeKind.Calc && !info?.sheets.isNullOrEmpty()
    val gridShown get() = want.grid ?: info?.sheets?.takeIf { it.isNotEmpty() }?.all { it.grid } ?: false
    /**
     * A null sheet list means every sheet is on.
     */
    fun sheetOn(i: Int) = want.sheets?.contains(i) != false

    fun toggleSheet(i: Int) {
        val all = info?.sheets?.map { it.index } ?: return
        val now = (want.sheets ?: all).toMutableList()
        // The last sheet left cannot be turned off. Example: with sheets [0,1,2] all on, toggling
        // 1 gives [0,2]; toggling 1 again gives three entries again, which are stored as null, so
        // the key matches the all-sheets layout.
        if (i in now) { if (now.size == 1) return; now.remove(i) } else now.add(i)
        now.sort()
        relayout(want.copy(sheets = if (now.size == all.size) null else now))
    }
    fun setFit(f: SheetFit) { if (want.fit != f) relayout(want.copy(fit = f)) }
    fun toggleGrid() = relayout(want.copy(grid = !gridShown))

    /** Lays the document out again for the given options, reusing a cached
     * layout when there is one; a newer request cancels the one still running. */
    private fun relayout(next: OfficeOptions) {
        val office = pick.office ?: return
        if (closed) return
        // A fresh choice clears the last failure note.
        layoutNote = null
        // want is set before any work, so the sheet shows the request at once.
        want = next
        layoutCancel?.cancel(); layoutCancel = null
        // A cache hit applies synchronously and clears the busy state left by a cancelled run.
        layouts[next.key]?.let { busy = false; apply(next, it); return }
        val cancel = CancelFlag().also { layoutCancel = it }
        busy = true
        scope.launch {
            try {
                val cached = withContext(Dispatchers.IO) { OfficeConverter.layout(office, next, cancel) }
                // A closed sheet or a superseded request drops the result uncached, so it cannot
                // overwrite the newer choice.
                if (closed || cancel.isCancelled) return@launch
                layouts[next.key] = cached
                busy = false
                apply(next, cached)
            } catch (_: OfficeConverter.Cancelled) {
            } catch (e: Exception) {
                if (closed || cancel.isCancelled) return@launch
                // Keep the last layout and report the failure.
                want = opts; busy = false
                layoutNote = errorText(e, "office.layout")
            }
        }
    }

    private fun apply(next: OfficeOptions, layout: Layout) {
        opts = next; want = next
        layout.info?.let { info = it }
        // Keeps the range text and parity but sizes the choice to the new page count; cur goes
        // back to 0 because the old index may no longer exist.
        pages = PageChoice(layout.pages.coerceAtLeast(1), rangeText, pages.parity)
        cur = 0
        doc = PreviewWorker.Doc.Pdf(layout.pdf)
        changed()
    }

    /** The converted file behind the sheet shown right now. */
    val officePdf: File? get() = if (isOffice) layouts[opts.key]?.pdf else null

    /** The rendering settings every preview page of this sheet uses. */
    fun look(online: List<PrinterDirectory.Entry>): PreviewWorker.Look {
        val ps = Driver.settings.printSettings()
        // Uses the first online printer that the pick includes; with none, placement gets a null
        // network.
        val target = online.firstOrNull { picks.has(it.serial) }
        val o = shown(opt)
        // Office pages pass Auto, because their orientation is already part of the converted
        // layout.
        return PreviewWorker.Look(paper, if (isOffice) PageTurn.Auto else turn,
            ps.whitePoint, o.darkness, Driver.placementFor(target?.net),
            o.fullBleedFit, o.fullBleedMarginMm)
    }

    /** The options from the saved print settings. */
    val defaults: JobPrintOptions get() = JobPrintOptions.of(Driver.settings.printSettings())

    /** The options as they apply to this file: duplex falls back to the default
     * when it is unavailable, fit and margin when the file is not a PDF. */
    fun shown(o0: JobPrintOptions): JobPrintOptions {
        val d = defaults
        // Any non-null answer, including "", means duplex is unavailable, so the saved default
        // duplex applies.
        val o = if (dupWhy() != null) o0.copy(duplex = d.duplex) else o0
        // Fit and margin are only offered for PDFs.
        return if (fitOffered) o else o.copy(fullBleedFit = d.fullBleedFit, fullBleedMarginMm = d.fullBleedMarginMm)
    }

    val fitOffered get() = pick.kind == PaperFit.Kind.Pdf

    /** Why duplex cannot be used, as a text key; "" when no target printer can
     * duplex, null when duplex is available. */
    fun dupWhy(): String? {
        val all = Driver.printTargets(); val serials = all.map { it.serial }
        // Keeps only the picked serials that are still print targets, matched ignoring case.
        val targets = picks.targets(serials).mapNotNull { s -> all.firstOrNull { it.serial.equals(s, true) } }
        return when {
            // This check comes first, and it is true for an empty list, so targets[0] below always
            // has an element.
            targets.none { it.net?.duplex == true } -> ""
            targets.size > 1 -> "file.duplex.many"
            targets[0].net?.viaRemote == true -> "file.duplex.cloud"
            pages.pages.size < 2 -> "file.duplex.one"
            // A PDF of mixed page sizes without a fixed paper cannot be duplexed.
            pick.kind == PaperFit.Kind.Pdf && paper == null && mixed -> "file.duplex.mixed"
            else -> null
        }
    }

    /**
     * Duplex counts as on only when it is both requested and available.
     */
    val dupOn get() = opt.duplex && dupWhy() == null
    fun setDuplex(on: Boolean) {
        // Duplex needs all pages, so an odd or even page filter is reset first.
        if (on && pages.parity != PageParity.All) pages.setParity(PageParity.All)
        changeOpt(opt.copy(duplex = on))
    }

    fun differs() = !shown(opt).sameAs(defaults)
    fun changeOpt(o: JobPrintOptions) {
        val next = o.normal()
        // A change that normalises to the same options does nothing, so rev is not bumped and the
        // saved note stays.
        if (next == opt) return
        // Any real change clears the saved note, which no longer matches the options.
        opt = next; optSaved = null; changed()
    }
    /**
     * The margin field is refreshed here because changeOpt() does not touch the text.
     */
    fun resetOpt() { if (!differs()) return; changeOpt(defaults); marginText = mm(opt.fullBleedMarginMm) }
    fun saveAsDefault() {
        if (!differs()) return
        // Saves the effective options, with the duplex and fit fallbacks already applied.
        Driver.saveDefaultPrintOptions(shown(opt))
        optSaved = L10n.t("file.options.saved")
        changed()
    }

    /** Keeps digits and decimal separators, at most six characters; only a value
     * that parses reaches the options. */
    fun typedMargin(t: String) {
        // Example: "12,5mm" is filtered to "12,5" and parses as 12.5.
        val clean = t.filter { it.isDigit() || it == '.' || it == ',' }.take(6)
        marginText = clean
        // Text that does not parse, such as ".", stays in the field while the options keep the
        // previous margin.
        parseMm(clean)?.let { changeOpt(opt.copy(fullBleedMarginMm = it)) }
    }
    /** When the field is left, shows the kept value again unless the text
     * already matches it. */
    fun marginLeft() {
        val cur = parseMm(marginText)
        // The 0.05 tolerance matches the one-decimal formatting: "3.50" parses as 3.5 and is kept
        // as typed, while an empty field gets the kept value back.
        if (cur == null || kotlin.math.abs(cur - opt.fullBleedMarginMm) >= 0.05) marginText = mm(opt.fullBleedMarginMm)
    }

    companion object {
        /** Parses a typed margin in millimetres, accepting ',' as decimal
         * separator; null unless it is at least 0 and below 1000. */
        fun parseMm(t: String): Double? =
            t.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it >= 0.0 && it < 1000.0 && !it.isNaN() }

        /** Formats millimetres: whole values without decimals, others with one. */
        fun mm(v: Double): String =
            if (v == kotlin.math.floor(v)) v.toLong().toString() else String.format(java.util.Locale.US, "%.1f", v)
    }
}

/** The text for a failed office step: the error key the failure carries, else file.[what]. */
private fun errorText(e: Exception, what: String): String =
    L10n.t(e.message?.takeIf { it.startsWith("file.") } ?: "file.$what")
