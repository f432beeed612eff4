/*
 * Turns the printer board's snapshot, the machine state and the phone's job records into one
 * StatusModel for the status screen. build first keeps only the records for the viewed printer and
 * picks a live job through liveJob. It then chooses the hero mode, title and subtitle and derives
 * the online and busy flags. Finally it asks facts, queue and paperOf for the tables and the paper
 * reading. Board data wins where it is present, while local records fill gaps and supply the
 * cancel and hold details. Nothing is kept between calls; each call works only from its arguments.
 */
package com.calvetor.np2900w.ui

import androidx.compose.ui.graphics.Color
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.BoardJobPhase
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.core.MachineFault
import com.calvetor.np2900w.core.MachineState
import com.calvetor.np2900w.core.PaperReading
import com.calvetor.np2900w.core.RemoteWire
import com.calvetor.np2900w.core.Severity
import kotlin.math.max

/**
 * The status screen's logic, kept separate from the layout: everything that
 * turns the printer's raw readings into the words on screen lives here.
 */
object StatusLogic {

    /**
     * One live job as the hero shows it. done and total are page counts, and a total of 0 leaves
     * the bar indeterminate. cancelable is the phone's own record when the job is yours. hold is a
     * hint text. key is "L:" plus a local id, or "B:" plus board fields.
     */
    data class Live(
        val title: String, val who: String, val doc: String,
        val done: Long, val total: Long, val indeterminate: Boolean,
        val mode: HeroMode, val cancelable: JobRecord?, val hold: String?,
        val bar: Boolean = true,
        val key: String = "", val engine: Boolean = false,
    )

    /** Cloud connection on the remote-only path. null = Wi-Fi path. */
    data class Cloud(
        val whyKey: String?,
        val link: String,
        val linkColor: Color,
        val left: Pair<String, Color>?,
    )

    fun build(
        hasPrinter: Boolean, host: String, ip: String,
        b: BoardInfo?, s: MachineState, jobs: List<JobRecord>,
        me: String, waitMinutes: Int,
        viewed: String = "",
        printerName: String = "",
        cloud: Cloud? = null,
    ): StatusModel {
        // Jobs of other printers are left out.
        val shown = jobs.filter { here(it, viewed) }
        // `b` stays the board's truth for the rows.
        val localActive = shown.firstOrNull {
            // The first record in any of these states is the local active job; Held counts here,
            // though the busy flags below ignore it.
            it.state == JobState.Rendering || it.state == JobState.Sending ||
                it.state == JobState.Printing || it.state == JobState.Held
        }
        // A remote snapshot of this phone's own job is dropped while a local
        // record is active, or once the matching remote record has finished.
        val skipStaleSnapshot = b != null && b.viaRemote
            && b.jobPhase != 0L && b.jobRemote && isMe(b.jobUser, me)
            && (localActive != null || jobs.any {
                // Example: the board reports jobId 42 for this phone over the remote route, and a
                // remote record with boardId 42 is already terminal, so the snapshot is skipped
                // and only local records feed liveJob.
                it.remote && it.isTerminal && it.boardId != 0L && it.boardId == b.jobId
            })
        /**
         * Without a printer there is no live job, and the hero takes its first branch.
         */
        val live = if (!hasPrinter) {
            null
        } else {
            // Passing null as the board makes liveJob skip its board branch and fall back to the
            // local record alone.
            liveJob(if (skipStaleSnapshot) null else b, localActive, me)
        }

        // ─── Hero ────────────────────────────────────────────────────────
        var mode: HeroMode; var title: String; var sub: String
        /**
         * loud marks a fault hero; later it hides the pages label and the hold hint.
         */
        var loud = false
        /**
         * Branches are tried top to bottom: no printer, the two state.ota keys, cloud offline,
         * plain offline, a fault, nothing live, then the live job. A fault therefore outranks any
         * live job.
         */
        when {
            !hasPrinter -> {
                mode = HeroMode.Offline; title = L10n.t("job.noprinter"); sub = ""
            }
            s.key == "state.ota" || s.key == "state.otarestart" -> {
                mode = HeroMode.Waiting; title = L10n.state(s); sub = hint(s.key, waitMinutes) ?: ""
            }
            s.key == "state.offline" && cloud?.whyKey != null -> {
                // Remote-only path: the cloud's reason replaces the device's
                // offline state.
                mode = HeroMode.Offline
                val full = L10n.t(cloud.whyKey)
                // Example: "Offline – hub lost power" splits at index 7 into the title "Offline"
                // and the capped rest; sep + 3 skips space, dash and space. A dash at index 0, or
                // no dash, keeps the whole text as the title.
                val sep = full.indexOf(" – ")
                if (sep > 0) {
                    title = full.substring(0, sep)
                    // The reason after the dash can run long; the hero caps it.
                    sub = RemoteText.cap(full.substring(sep + 3))
                } else { title = full; sub = "" }
            }
            s.key == "state.offline" -> {
                mode = HeroMode.Offline; title = L10n.state(s); sub = hint(s.key, waitMinutes) ?: ""
            }
            (s.severity == Severity.Attention || s.severity == Severity.Error)
                && s.fault != MachineFault.None -> {
                // This branch is reached only for Attention or Error with a real fault; the owner
                // line goes under the hint so the user sees whose job stopped.
                mode = if (s.severity == Severity.Error) HeroMode.Error else HeroMode.Attention
                title = headline(L10n.state(s))
                val who = live?.let {
                    L10n.f("status.job.of", it.who) + (if (it.doc.isNotEmpty()) " — ${it.doc}" else "")
                } ?: ""
                // Empty parts are dropped so the subtitle has no blank line when the hint or the
                // owner is missing.
                sub = listOf(hint(s.key, waitMinutes) ?: "", who).filter { it.isNotEmpty() }.joinToString("\n")
                loud = true
            }
            live == null -> {
                // Nothing live: ready over the remote route or over Wi-Fi.
                when {
                    s.severity == Severity.Ok && b != null && b.viaRemote -> {
                        mode = HeroMode.Ready; title = L10n.t("hero.ready.remote")
                        sub = L10n.t("hero.route.remote")
                    }
                    s.severity == Severity.Ok -> {
                        mode = HeroMode.Ready; title = L10n.t("hero.ready.wifi"); sub = ""
                    }
                    else -> {
                        // Any other severity maps straight to a mode; Busy with nothing live still
                        // shows as Printing.
                        mode = when (s.severity) {
                            Severity.Busy -> HeroMode.Printing
                            Severity.Attention -> HeroMode.Attention
                            Severity.Error -> HeroMode.Error
                            else -> HeroMode.Waiting
                        }
                        title = headline(L10n.state(s))
                        sub = hint(s.key, waitMinutes) ?: ""
                    }
                }
            }
            else -> {
                mode = live.mode; title = live.title
                sub = live.doc
                // An attention job without its own hold hint gets the
                // held-state hint appended.
                if (live.mode == HeroMode.Attention
                    && live.hold.isNullOrEmpty()) {
                    // The held hint is filled with waitMinutes; when no such text exists, the
                    // subtitle stays as it was.
                    val h = hint("state.held", waitMinutes)
                    if (h != null) sub = if (sub.isEmpty()) h else "$sub\n$h"
                }
            }
        }

        // Activity flags: only what the board or the phone's record shows.
        val online = hasPrinter && s.key != "state.offline"
        /**
         * A missing board is read as phase 0.
         */
        val bPhase = BoardJobPhase.of(b?.jobPhase ?: 0L)
        /**
         * The board's Receiving or Printing phases count whoever owns the job, plus a local record
         * still Rendering or Sending before the board reports it.
         */
        val localPrinting = online && (bPhase == BoardJobPhase.Receiving
            || bPhase == BoardJobPhase.Printing
            || (localActive != null && (localActive.state == JobState.Rendering
                || localActive.state == JobState.Sending)))
        // A remote client's job on this printer while we're on Wi-Fi.
        val remotePrinting = cloud == null && online && b != null && !b.viaRemote
            && b.jobRemote && bPhase != BoardJobPhase.Idle

        /**
         * On the cloud path the board phase is not consulted; only the phone's own record decides,
         * and its Printing state counts here too.
         */
        val active = when {
            cloud != null -> online && localActive != null && (localActive.state == JobState.Rendering
                || localActive.state == JobState.Sending || localActive.state == JobState.Printing)
            else -> localPrinting
        }

        /**
         * While a remote client's job runs over Wi-Fi, busy follows the board phase alone, so any
         * other phase of that job is not busy.
         */
        val busy = if (remotePrinting)
            bPhase == BoardJobPhase.Receiving || bPhase == BoardJobPhase.Printing
        else active

        val accent = accentOf(mode)
        val (left, right) = facts(hasPrinter, host, b, printerName, cloud)
        val (rows, extra) = queue(b, shown, live, me)

        val barVisible = live?.bar ?: false
        /**
         * The fraction is clamped to 0..1, and a total of 0 gives 0 with an indeterminate bar.
         * Example: done 3 and total 12 give 0.25.
         */
        val paperFrac = live?.let { if (it.total > 0) (it.done.toFloat() / it.total).coerceIn(0f, 1f) else 0f } ?: 0f
        val paperIndet = live?.let { it.indeterminate || it.total == 0L } ?: false
        /**
         * The pages label shows only for a printing or receiving live job that no fault hero
         * covers.
         */
        val pagesLabel = live != null
            && (live.mode == HeroMode.Printing || live.mode == HeroMode.Receiving) && !loud
        val pagesText = when {
            live == null -> ""
            live.total > 0 -> L10n.f("status.pages", live.done, live.total)
            live.done > 0 -> L10n.f("status.page.n", live.done)
            else -> ""
        }
        val cancel = live?.cancelable?.id
        /**
         * With no live job this compares null with the key and comes out true; only a record
         * already canceling disables the button.
         */
        val cancelEnabled = live?.cancelable?.messageKey != "job.canceling"
        /**
         * The flip strip carries the record id only while that record is between its passes.
         */
        val flipStrip = live?.cancelable?.takeIf { it.flipping }?.id
        /**
         * Set when the board reports its tray gate and is watched over Wi-Fi rather than the
         * remote route.
         */
        val setupStopped = b != null && b.trayGate && !b.viaRemote
        val hold = if (loud) null else live?.hold?.takeIf { it.isNotEmpty() }

        val paper = paperOf(live, mode, b)

        /**
         * The arguments are positional, so their order must match StatusModel's constructor; the
         * seventh is always false here.
         */
        return StatusModel(
            mode, accent, title, sub, online, busy, false,
            cloud != null, remotePrinting,
            barVisible, paperFrac, paperIndet, pagesLabel, pagesText,
            cancel, cancelEnabled, hold, left, right, rows, extra, flipStrip,
            setupStopped, paper,
        )
    }

    /**
     * Offline yields the NONE reading. Otherwise the board's fault code rides along even with no
     * live job, which gives an empty key and zero counts.
     */
    fun paperOf(live: Live?, mode: HeroMode, b: BoardInfo?): PaperReading {
        if (mode == HeroMode.Offline) return PaperReading.NONE
        val fault = if (b != null) MachineFault.of(b.machineFault) else MachineFault.None
        if (live == null) return PaperReading("", 0L, 0L, false, fault)
        return PaperReading(live.key, live.done, live.total, live.engine, fault)
    }

    /**
     * Whether a job belongs to the shown printer: jobs without a full
     * 12-character serial, or with no printer chosen, show everywhere.
     */
    fun here(j: JobRecord, viewed: String): Boolean =
        j.printerSerial.length != 12 || viewed.isEmpty()
            || j.printerSerial.equals(viewed, true)

    /**
     * The hero's live row: the board's current job when there is one,
     * otherwise the phone's own active or flipping record.
     */
    private fun liveJob(b: BoardInfo?, local: JobRecord?, me: String): Live? {
        // A jobPhase of 0 means the board reports no job, so the local record is used instead.
        if (b != null && b.jobPhase != 0L) {
            // The job is yours if its board id matches your record, the board
            // names you, or the board has no user while your record is
            // sending, printing or held.
            val mine = (local != null && local.boardId != 0L && b.jobId == local.boardId)
                || isMe(b.jobUser, me)
                || (b.jobUser.isEmpty() && local != null && (local.state == JobState.Sending
                    || local.state == JobState.Printing || local.state == JobState.Held))
            // Another person's job is named by its user, or by the owner when the user is empty,
            // or "?" when both are empty.
            val who = if (mine) L10n.t("status.you") else who(b.jobUser, b.jobOwner, me)
            // Title and mode follow the same phase. Held and Flip both show Attention, and any
            // unlisted phase reads as not ready with Waiting.
            val title = when (BoardJobPhase.of(b.jobPhase)) {
                BoardJobPhase.Receiving, BoardJobPhase.Printing -> L10n.f("status.live.printing", who)
                BoardJobPhase.Waiting -> L10n.f("status.live.waiting", who)
                BoardJobPhase.Held -> L10n.f("status.live.held", who)
                BoardJobPhase.Flip -> L10n.f("status.live.flip", who)
                else -> L10n.f("status.live.notready", who)
            }
            val mode = when (BoardJobPhase.of(b.jobPhase)) {
                BoardJobPhase.Receiving, BoardJobPhase.Printing -> HeroMode.Printing
                BoardJobPhase.Waiting -> HeroMode.Waiting
                BoardJobPhase.Held -> HeroMode.Attention
                BoardJobPhase.Flip -> HeroMode.Attention
                else -> HeroMode.Waiting
            }
            // The board's job name wins; your record's name fills in only when the job is yours.
            val nm = b.jobName.ifEmpty { if (mine && local != null) local.name else "" }
            // The remote marker is added only when the job came remotely but the board is watched
            // over Wi-Fi.
            val doc = if (b.jobRemote && !b.viaRemote)
                (if (nm.isEmpty()) L10n.t("spec.link.remote") else "$nm  ·  ${L10n.t("spec.link.remote")}")
            else nm
            // total = 0 keeps the bar indeterminate.
            val total = if (b.jobPages > 0) b.jobPages
                else if (mine && local != null) max(0, local.pages).toLong() else 0L
            // The board's page counter runs across board jobs; your own
            // counter only counts when your record is this board job.
            val done = if (mine && local != null && local.boardId != 0L && local.boardId == b.jobId)
                // Example: board jobPage 4 and the record's pagesPrinted 6 for the same jobId give
                // done 6; for another board job the board's 4 stands. Negative local counts are
                // floored at 0.
                max(b.jobPage, max(0, local.pagesPrinted).toLong()) else b.jobPage
            val fault = MachineFault.of(b.machineFault)
            val flip = BoardJobPhase.of(b.jobPhase) == BoardJobPhase.Flip
            // An own job is keyed by its record; others by serial, board job id, owner and user
            // together.
            val key = if (mine && local != null) "L:${local.id}"
                else "B:${b.serial}/${b.jobId}/${b.jobOwner}/${b.jobUser}"
            // engine is true only in the Printing phase without a Warmup or Resuming fault.
            return Live(title, who, doc, done, total, false, mode,
                if (mine) local else null,
                if (flip) L10n.tryT("hint.flip") else if (mine) local?.message else null,
                bar = true, key = key,
                engine = BoardJobPhase.of(b.jobPhase) == BoardJobPhase.Printing
                    && fault != MachineFault.Warmup && fault != MachineFault.Resuming)
        }
        // Without a board job the record decides in this order: Rendering or Sending, then a flip,
        // then Printing or Held. A record flipping while Sending therefore still shows as
        // printing.
        if (local != null && (local.state == JobState.Rendering || local.state == JobState.Sending))
            return Live(L10n.f("status.live.printing", L10n.t("status.you")), L10n.t("status.you"), local.name,
                max(0, local.pagesPrinted).toLong(), max(0, local.pages).toLong(),
                false, HeroMode.Printing, local, null,
                key = "L:${local.id}")
        // A local flip between the front and back pass shows the flip hint.
        if (local != null && local.flipping)
            return Live(L10n.f("status.live.flip", L10n.t("status.you")), L10n.t("status.you"), local.name,
                max(0, local.pagesPrinted).toLong(), max(0, local.pages).toLong(), false, HeroMode.Attention,
                local, L10n.tryT("hint.flip"),
                key = "L:${local.id}")
        if (local != null && (local.state == JobState.Printing || local.state == JobState.Held))
            // A Held record shows its message as the hold hint, and an empty message means none.
            // engine is set only for Printing.
            return Live(
                L10n.f(if (local.state == JobState.Held) "status.live.held" else "status.live.printing", L10n.t("status.you")),
                L10n.t("status.you"), local.name, max(0, local.pagesPrinted).toLong(), max(0, local.pages).toLong(),
                false, if (local.state == JobState.Held) HeroMode.Attention else HeroMode.Printing,
                local, local.message.ifEmpty { null },
                key = "L:${local.id}",
                engine = local.state == JobState.Printing,
            )
        // No board job and no active or flipping record means there is nothing live.
        return null
    }

    /**
     * The queue panel: the board's queue with your matching records, then
     * your local jobs the board doesn't list yet.
     */
    private fun queue(b: BoardInfo?, jobs: List<JobRecord>, live: Live?, me: String): Pair<List<QueueLine>, Int> {
        val rows = ArrayList<QueueLine>()
        // claimed holds the record ids already placed, so one record backs at most one row and
        // never repeats in the local section.
        val claimed = HashSet<String>()
        live?.cancelable?.let { claimed += it.id }   // the live job stands above
        val active = jobs.filter { !it.isTerminal }
        var no = 0
        // Each board entry takes the first unclaimed active record whose board id or tag equals
        // the entry's; zero ids and tags never match.
        b?.queue?.forEach { e ->
            val mine = active.firstOrNull {
                it.id !in claimed && ((e.id != 0L && it.boardId == e.id) || (e.tag != 0L && it.tag == e.tag))
            }
            if (mine != null) claimed += mine.id
            // A row is yours when a record backs it or the board names you as its user.
            val own = mine != null || isMe(e.user, me)
            val who = if (own) L10n.t("status.you")
                else if (e.remote) L10n.f("queue.remote", who(e.user, "", me))
                else who(e.user, "", me)
            // The record's own message when one stands behind the board
            // entry; otherwise the general queued text.
            val msgKey = if (mine != null && mine.messageKey.isNotEmpty()
                && mine.messageKey != "job.inline" && mine.messageKey != "job.canceling") mine.messageKey
                else "job.queued"
            // job.inline and job.canceling read as queued here; the canceling state is passed as
            // the row's last flag instead.
            val msg = L10n.t(msgKey)
            // A remote record shows its own name with the short remote marker; otherwise the
            // record name, or the board's name when no record backs the entry.
            val doc = if (mine != null && mine.remote) "${mine.name}  ·  ${L10n.t("route.remote.short")}"
                else mine?.name ?: e.name
            no += 1
            rows += QueueLine(no, who, doc, e.pages, msg, own, mine?.id, mine?.messageKey == "job.canceling")
        }
        // Entries the board counts beyond those it lists.
        val queueLen = if (b == null) 0 else maxOf(0, b.queueTotal - b.queue.size)
        // Your local jobs the board hasn't taken yet follow; they stay cancelable.
        active.filter {
            (it.state == JobState.Queued || it.state == JobState.Rendering) && it.id !in claimed
        }.sortedBy { it.tag }.forEach { f ->
            val msgKey = f.messageKey.ifEmpty { "status.local" }
            // Local rows are sorted by tag and numbered on from the board rows. A record with no
            // message key reads as status.local, and pages below 0 show as 0.
            no += 1
            rows += QueueLine(no, L10n.t("status.you"), f.name, max(0, f.pages).toLong(), L10n.t(msgKey), true,
                f.id, f.messageKey == "job.canceling")
        }
        // Example: queueTotal 7 with 5 listed gives an extra count of 2, and a list longer than
        // the total gives 0.
        return rows to queueLen
    }

    /** The fact table: printer facts on the left, connection facts on the right. */
    private fun facts(hasPrinter: Boolean, host: String, b: BoardInfo?, printerName: String, cloud: Cloud? = null)
        : Pair<List<Fact>, List<Fact>> {
        // No printer yields two empty lists.
        if (!hasPrinter) return emptyList<Fact>() to emptyList()
        val left = ArrayList<Fact>()
        // A non-empty printerName wins; otherwise the board's host, or the
        // given host, goes through nick.
        left += Fact(L10n.t("fact.printer"), printerName.ifEmpty { nick(b?.host ?: host) }, Mtc.deep)
        if (b != null) {
            // The page counter and firmware rows appear only when a board is known, and firmware
            // only when it is non-empty.
            left += Fact(L10n.t("fact.pages"), pageCount(b.pagesPrinted), null)
            if (b.firmware.isNotEmpty())
                left += Fact(L10n.t("fact.firmware"), "v${b.firmware}", null)
        }
        // On the cloud path the right column shows the link and, when given, the remaining item
        // with its own color.
        val right = if (cloud != null) {
            ArrayList<Fact>().apply {
                add(Fact(L10n.t("fact.link"), cloud.link, cloud.linkColor))
                cloud.left?.let { add(Fact(L10n.t("fact.left"), it.first, it.second)) }
            }
        } else {
            // Over Wi-Fi the column shows the board's IP when a board is known, and the
            // not-connected text otherwise.
            listOf(if (b != null) Fact(L10n.t("fact.wifi"), b.ip, Color(0xFF1F7A34))
                else Fact(L10n.t("fact.wifi"), L10n.t("wifi.notconnected"), Mtc.factLabel))
        }
        return left to right
    }

    /**
     * Only exactly 1 takes the singular text; 0 and larger counts use the numbered form.
     */
    fun pageCount(n: Long): String =
        if (n == 1L) L10n.t("status.pages.one") else L10n.f("status.pages.n", n)

    /**
     * Example: "np2900w.local" becomes "NP2900W"; only a trailing .local is removed.
     */
    fun nick(host: String): String = host.removeSuffix(".local").uppercase()

    /**
     * An empty user never matches. When me is over 63 UTF-8 bytes, any user that me starts with
     * matches by prefix; otherwise the user must equal me or RemoteWire.deviceName(me).
     */
    fun isMe(user: String, me: String): Boolean =
        user.isNotEmpty() && (user == me
            || (me.toByteArray(Charsets.UTF_8).size > 63 && me.startsWith(user))
            || user == RemoteWire.deviceName(me))

    /**
     * The ip argument is only a fallback label when the user is empty, and "?" stands in when both
     * are empty.
     */
    private fun who(user: String, ip: String, me: String): String =
        if (user.isNotEmpty()) (if (isMe(user, me)) L10n.t("status.you") else user) else ip.ifEmpty { "?" }

    // ─── State text → screen text ────────────────────────────────────────

    private fun hint(stateKey: String, waitMin: Int): String? {
        // Example: state.offline looks up hint.offline, and the found text is filled with waitMin;
        // keys without the state. prefix or a missing text give null.
        if (!stateKey.startsWith("state.")) return null
        return L10n.tryT("hint.${stateKey.removePrefix("state.")}")?.let { L10n.fill(it, arrayOf(waitMin)) }
    }

    /**
     * Keeps the text before the first " – ". A dash at the start, or none, leaves the text
     * unchanged.
     */
    fun headline(s: String): String {
        val i = s.indexOf(" – ")
        return if (i > 0) s.substring(0, i) else s
    }

    /**
     * Example: state "Ready" with status 26 gives "Ready · 0x001A"; the status is padded to four
     * uppercase hex digits.
     */
    fun engineLine(state: String, status: Int): String = "$state · 0x${"%04X".format(status)}"

    /**
     * Every mode has an accent, and Receiving and Waiting share one.
     */
    fun accentOf(m: HeroMode): Color = when (m) {
        HeroMode.Ready -> Mtc.good
        HeroMode.Receiving -> Mtc.info
        HeroMode.Printing -> Mtc.purple
        HeroMode.Waiting -> Mtc.info
        HeroMode.Attention -> Mtc.busy
        HeroMode.Error -> Mtc.bad
        HeroMode.Offline -> Mtc.gray
    }
}
