/*
 * Drives one print job over an NplClient. It sends each page once the printer grants it, and goes
 * back to any page the printer asks for again. For a 2-sided job it ends the pass of the faces,
 * waits, and then sends the backs before the close. runJob keeps its loop state in locals: the
 * page index, the phase, the suppress flag and the final report. The fields wire, sent, outSheets,
 * hold and gate keep the totals that reports and the result read. The close's final report sets
 * the sheet count and picks the outcome.
 */
package com.calvetor.np2900w.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

// This file is an excerpt: part 4 of 5 of the PrintJob class. It holds the main loop that runs a print job,
// from sending pages and waiting for grants to the two-sided wait and the final result.
// Members used here and declared in other parts:
//   val cancelRequested: Boolean
//   suspend fun <T> cc(block: suspend CoroutineScope.() -> T): T
//   private fun heard()
//   private fun r(o: JobOutcome, msg: String, printed: Int): JobResult
//   private fun report(phase0: String, i: Int, pages: Int, msg: String?)
//   suspend fun encodeOn(encoder: PageEncoder, doc: PageSource, p: Int, v32: Boolean): NplPage
//   private suspend fun waitBetween(client0: NplClient, link0: NplLink, pages: Int): Pair<Between, NplLink>
//   private fun reprints(duplex: DuplexSource?): List<Int>?
//   private suspend fun waitForSheetOut(client: NplClient, pages: Int)
//   companion object
class PrintJob {

    /** The job's id, as it shows in the log. */
    @Volatile
    var id: Long = 0
        private set

    /** Running total of what each page send returned. */
    @Volatile
    var wire: Long = 0
        private set


    @Volatile
    private var link: NplLink? = null
    /**
     * Sheets out so far. It is read to choose between PartiallyPrinted and Failed before the
     * close, then set from the final report's sheetsOut.
     */
    private val outSheets = AtomicInteger(0)

    /**
     * Highest page number sent. maxOf keeps it from dropping when the printer asks for earlier
     * pages again.
     */
    @Volatile
    var sent: Int = 0
        private set

    /** Set while the printer holds the job; passed on with each report. */
    @Volatile
    var hold: String? = null
        private set

    /** Passed on as [JobResult.gate] with the job's result. */
    @Volatile
    private var gate = false

    /** How a 2-sided job's wait between the faces and the backs ends. */
    private enum class Between { Backs, Again, Over, Lost }

    /**
     * Runs one whole job: the faces, for a 2-sided job the wait and the
     * backs, then the close. Returns its result.
     */
    suspend fun runJob(
        client0: NplClient,
        link0: NplLink,
        doc: PageSource,
        encoder: PageEncoder,
        /** The first page, already encoded for sending. */
        first: NplPage,
        pages: Int,
        v32: Boolean,
        duplex: DuplexSource?,
    ): JobResult {
        // Both are replaced after the 2-sided wait, which hands back the link to use from then on.
        var client = client0
        var link = link0

        // Zero-based page index; the page number sent is p + 1.
        var p = 0
        var phase = 0 // 0 = the faces, 1 = the backs
        // Once set, takeAgain is skipped, the 2-sided wait is skipped, and the job ends as Failed
        // or PartiallyPrinted even if the final report's outcome is 0.
        var suppressAgain = false
        var done: NplJobDone? = null

        job@ while (true) {
            // Example: fronts = 3 of 6 pages. Phase 0 sends indexes 0 to 2; after Backs, p stays
            // at 3, so phase 1 sends indexes 3 to 5.
            val limit = if (duplex != null && phase == 0) duplex.fronts else pages
            send@ while (p < limit) {
                if (cancelRequested) throw CancellationException("canceled")
                client.pump()

                if (client.done != null) {
                    // The job is over already: go straight to the close.
                    suppressAgain = true
                    break@send
                }
                if (client.againFrom != 0) break@send // asked again: handled below

                // Page 1 was encoded before the call and is reused whenever sending goes back to
                // it; every other page is encoded on demand.
                val page = if (p == 0) first else cc { encodeOn(encoder, doc, p, v32) }
                val pageNo = p + 1
                when (cc { grantPage(client, page, pageNo) }) {
                    PageGrant.Refused -> {
                        val why = client.takeLateRefusal()
                        Log.warn("job ${id}: page $pageNo refused - ${why?.message}")
                        // Refused outright and the close will tell how many came out.
                        suppressAgain = true
                        break@send
                    }
                    PageGrant.Done -> {
                        suppressAgain = true
                        break@send
                    }
                    // No answer to the grant: any sheet already out makes the result
                    // PartiallyPrinted rather than Failed.
                    PageGrant.Silent -> return r(
                        if (outSheets.get() > 0) JobOutcome.PartiallyPrinted else JobOutcome.Failed,
                        "the printer stopped answering; ${outSheets.get()} of $pages sheet(s) came out",
                        outSheets.get(),
                    )
                    PageGrant.Again -> break@send // handled below
                    else -> {
                        heard()
                        // wire sums whatever each send returns.
                        wire += cc { client.sendPage(page) }
                        // Checked after the send: if the printer asked again meanwhile, this page
                        // is not counted in sent and p does not advance.
                        if (client.againFrom != 0) break@send // asked again; handled below
                        sent = maxOf(sent, pageNo)
                        report(if (hold != null) "held" else if (outSheets.get() > 0) "printing" else "sent", sent, pages, hold)
                        p++
                    }
                }
            }

            // A 1-based page number from the printer; 0 means no request.
            val again = if (suppressAgain) 0 else client.takeAgain()
            if (again != 0) {
                // Example: with 5 pages, a request for page 7 ends the job here.
                if (again !in 1..pages) {
                    return r(
                        if (outSheets.get() > 0) JobOutcome.PartiallyPrinted else JobOutcome.Failed,
                        "the printer asked for page $again again, of $pages; ${outSheets.get()} sheet(s) came out",
                        outSheets.get(),
                    )
                }
                Log.info("job $id: the printer asks for the pages from $again again")
                // Example: again = 3 gives p = 2, so sending resumes with page 3 in the same
                // phase.
                p = again - 1
                continue@job
            }

            if (duplex != null && phase == 0 && !suppressAgain) {
                // End the pass of the faces and wait for the backs.
                client.passEnd()
                report(if (hold != null) "held" else "printing", sent, pages, hold)
                val (between, at) = waitBetween(client, link, pages)
                link = at
                client = link.client
                when (between) {
                    Between.Backs -> phase = 1
                    // Phase stays 0 and p is unchanged, so the next pass goes by what takeAgain
                    // returns.
                    Between.Again -> {} // the faces again
                    Between.Over -> {
                        // The job is already over: take its final report.
                        done = client.done
                        suppressAgain = true
                        break@job
                    }
                    // The result carries gate = true, whatever the field gate holds.
                    Between.Lost -> return r(
                        JobOutcome.Failed,
                        "the printer no longer has this 2-sided job (it restarted, or the wait ran out) " +
                            "- take the paper out of the bottom tray",
                        outSheets.get(),
                    ).copy(gate = true)
                }
                continue@job
            }

            // End the job and wait for its final report.
            client.endJob()
            report(if (hold != null) "held" else "printing", sent, pages, hold)
            done = cc { closeJob(client) }
            // No final report but a request to print again: restart the job loop so takeAgain
            // picks the page.
            if (done == null && client.againFrom != 0) continue@job // asks again after the close
            break@job
        }

        // No final report at all: Unreachable only if no page was sent, otherwise Failed.
        val jobDone = done ?: return r(
            if (sent > 0) JobOutcome.Failed else JobOutcome.Unreachable,
            "the printer stopped answering; ${outSheets.get()} of $pages sheet(s) came out",
            outSheets.get(),
        )
        heard() // the final report of a closing job
        outSheets.set(jobDone.sheetsOut)
        client.pump()

        val reprints = reprints(duplex)

        // Outcome 2 maps to Canceled and keeps the gate field.
        if (jobDone.outcome == 2)
            return r(
                JobOutcome.Canceled,
                canceledText(jobDone.sheetsOut),
                jobDone.sheetsOut,
            ).copy(gate = gate)
        // Any other nonzero outcome, or an early stop, uses the report's own message when it has
        // one.
        if (jobDone.outcome != 0 || suppressAgain)
            return r(
                if (jobDone.sheetsOut > 0) JobOutcome.PartiallyPrinted else JobOutcome.Failed,
                jobDone.message.ifEmpty { "only ${jobDone.sheetsOut} of $pages sheet(s) came out" },
                jobDone.sheetsOut,
            ).copy(reprints = reprints, gate = gate)

        // Wait for the last sheet to come out before calling the job done.
        waitForSheetOut(client, pages)

        // Sheets to print again make the result PartiallyPrinted even when every sheet came out.
        return when {
            reprints != null -> r(
                JobOutcome.PartiallyPrinted,
                "${jobDone.sheetsOut} page(s) printed; a sheet of the backs was lost - print it again",
                jobDone.sheetsOut,
            ).copy(reprints = reprints, gate = gate)
            // Printed needs at least as many sheets out as pages; fewer gives PartiallyPrinted.
            jobDone.sheetsOut >= pages -> r(
                JobOutcome.Printed,
                "${jobDone.sheetsOut} page(s) printed",
                jobDone.sheetsOut,
            ).copy(gate = gate)
            else -> r(
                JobOutcome.PartiallyPrinted,
                "${jobDone.sheetsOut} page(s) printed",
                jobDone.sheetsOut,
            ).copy(gate = gate)
        }
    }

}
