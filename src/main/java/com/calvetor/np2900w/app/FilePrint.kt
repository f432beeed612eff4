package com.calvetor.np2900w.app

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.calvetor.np2900w.core.JobDoc
import com.calvetor.np2900w.core.JobOutcome
import com.calvetor.np2900w.core.JobPrintOptions
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.OfficeDocs
import com.calvetor.np2900w.core.OfficeLayoutInfo
import com.calvetor.np2900w.core.OfficeOptions
import com.calvetor.np2900w.core.PageOrder
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.office.CancelFlag
import com.calvetor.np2900w.office.OfficeConverter
import com.calvetor.np2900w.office.OfficeSession
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Print a document or photo picked with the Storage Access Framework. The
 * picked URIs are copied into the cache and the job is handed to [Driver].
 *
 * Image order is significant (page i of the file becomes page i of the book), so
 * the caller passes the picked URIs in the order the picker returned them.
 */
object FilePrint {

    /** More URIs than this in one pick are refused with "file.toomany". */
    private const val MAX_FILES = 50

    /** What is ready to print: the picked content copied into the cache, or the
     *  reason it cannot be printed (an error key). */
    class Picked(
        val kind: PaperFit.Kind,
        /** The source's display name, for the queue and history. */
        val name: String,
        /** The cached copies; every image is its own file. */
        val files: List<File>,
        /** Total pages of the document. */
        val pages: Int,
        val error: String? = null,
        /** Present when this job is a reprint of an earlier entry. */
        val again: JobRecord? = null,
        /** A converted office document and its layout info. */
        val office: OfficeSession? = null,
        val officeInfo: OfficeLayoutInfo? = null,
    ) {
        /** Releases the office session, or deletes the copies unless they
         *  belong to a stored job. */
        fun discard() {
            val o = office
            if (o != null) { o.dispose(); return }
            // When again is set, the files belong to the stored job and are left alone. Only a
            // fresh pick deletes its cache copies.
            again ?: files.forEach { runCatching { it.delete() } }
        }
    }

    /**
     * A stored job as a printable [Picked]. The document is the file the job
     * itself printed, so no cache copy is made. An image job owns one file per
     * page, so that is its page count; a PDF owns one file whose pages are read
     * from it. Null when the stored file is gone or the PDF cannot be read.
     */
    fun fromJob(r: JobRecord): Picked? {
        val doc = r.doc?.takeIf { it.exists() } ?: return null
        val files = doc.files.map(::File)
        if (doc.kind == JobDoc.PDF) {
            val pages = runCatching {
                // A PDF job owns a single file. An empty list throws here inside runCatching, so
                // it also ends as null.
                ParcelFileDescriptor.open(files[0], ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { it.pageCount }
                }
            }.getOrElse { Log.warn("print again: ${r.id}: ${it.message}"); return null }
            return Picked(PaperFit.Kind.Pdf, r.name, files, pages, again = r)
        }
        // Images print in the order the job stored them.
        return Picked(PaperFit.Kind.Images, r.name, files, files.size, again = r)
    }

    /**
     * Read everything the URIs name into the cache. Blocking (SAF through a
     * ContentResolver, PDF through PdfRenderer), so call from IO. An unreadable
     * source is a [Picked] with an error key.
     *
     * [cancel] and [preparing] are used for office documents: [cancel] is handed
     * to the conversion, and `preparing(name)` is called just before the layout
     * starts.
     */
    fun load(
        ctx: Context,
        uris: List<Uri>,
        cancel: CancelFlag? = null,
        preparing: ((String) -> Unit)? = null,
    ): Picked {
        val resolver = ctx.contentResolver
        // An empty pick is reported as "file.bad".
        if (uris.isEmpty()) return Picked(PaperFit.Kind.Unsupported, "", emptyList(), 0, "file.bad")
        // A pick of 51 or more is refused before any provider is queried.
        if (uris.size > MAX_FILES) {
            return Picked(PaperFit.Kind.Unsupported, "", emptyList(), 0, "file.toomany")
        }

        val names = uris.map { displayName(ctx, it) }
        val mimes = uris.map(resolver::getType)
        // Three picks named a.jpg, b.jpg and c.jpg give "a.jpg (+2)".
        val name = if (uris.size == 1) names[0] else "${names[0]} (+${uris.size - 1})"
        val office = names.mapIndexed { i, n -> OfficeDocs.officeName(n, mimes[i]) }
        if (office.any { it != null }) {
            if (uris.size != 1) {
                // Any office file forces a single-file pick. The error is "file.bad" when the
                // non-office entries are unsupported on their own, and "file.mixed" otherwise,
                // including when every entry is an office file.
                val mixed = names.indices.filter { office[it] == null }
                    .map { mimeOf(mimes[it], names[it]) }
                return Picked(
                    PaperFit.Kind.Mixed,
                    name,
                    emptyList(),
                    0,
                    if (mixed.isNotEmpty() && PaperFit.kindOf(mixed) == PaperFit.Kind.Unsupported) "file.bad" else "file.mixed",
                )
            }
            // uris.size is 1 here and at least one entry is non-null, so office[0] is the non-null
            // one.
            return prepareOffice(ctx, uris[0], office[0]!!, cancel, preparing)
        }

        val kinds = names.indices.map { mimeOf(mimes[it], names[it]) }
        val kind = PaperFit.kindOf(kinds)
        if (kind == PaperFit.Kind.Unsupported) {
            return Picked(kind, name, emptyList(), 0, "file.bad")
        }
        if (kind == PaperFit.Kind.Mixed) {
            return Picked(kind, name, emptyList(), 0, "file.mixed")
        }

        val dir = File(ctx.cacheDir, "files").apply { mkdirs() }
        val stamp = System.currentTimeMillis()
        val out = mutableListOf<File>()
        try {
            uris.forEachIndexed { i, uri ->
                val dest = File(dir, "f$stamp-$i")
                resolver.openInputStream(uri)?.use { input ->
                    dest.outputStream().use { input.copyTo(it) }
                } ?: throw IOException("no stream")
                out.add(dest)
            }
        } catch (e: Throwable) {
            Log.warn("print a file: could not read ${uris.size} file(s): ${e.message}")
            out.forEach { it.delete() }
            return Picked(kind, name, emptyList(), 0, "file.unreadable")
        }

        when (kind) {
            PaperFit.Kind.Pdf -> {
                val pages = try {
                    ParcelFileDescriptor.open(out[0], ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                        PdfRenderer(fd).use { it.pageCount }
                    }
                } catch (e: SecurityException) {
                    // PdfRenderer refuses password-protected PDFs this way.
                    out.forEach { it.delete() }
                    return Picked(kind, name, emptyList(), 0, "file.locked")
                } catch (e: Throwable) {
                    Log.warn("print a file: not a readable PDF: ${e.message}")
                    out.forEach { it.delete() }
                    return Picked(kind, name, emptyList(), 0, "file.unreadable")
                }
                // A PDF with no pages is refused like an unreadable one, and its copy is removed.
                if (pages <= 0) {
                    out.forEach { it.delete() }
                    return Picked(kind, name, emptyList(), 0, "file.unreadable")
                }
                return Picked(kind, name, out, pages)
            }
            else -> {
                // The first image that cannot be decoded names the failure.
                val bad = out.indexOfFirst { AndroidImageSource.size(it) == null }
                if (bad >= 0) {
                    out.forEach { it.delete() }
                    // The error names the image that failed, not the combined "first (+n)" name.
                    return Picked(kind, names[bad], emptyList(), 0, "file.unreadable")
                }
                return Picked(kind, name, out, out.size)
            }
        }
    }

    private fun prepareOffice(
        ctx: Context,
        uri: Uri,
        name: String,
        cancel: CancelFlag?,
        preparing: ((String) -> Unit)?,
    ): Picked {
        val opened = OfficeConverter.open(name) { dest ->
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { input.copyTo(it) }
            } ?: throw IOException("no stream")
        }
        val session = opened.first ?: return Picked(
            PaperFit.Kind.Pdf,
            name,
            emptyList(),
            0,
            opened.second ?: "file.office.failed",
        )
        // Called only once the source has been copied and opened, right before the layout work.
        preparing?.invoke(name)
        val result = session.layout(OfficeOptions.Default, cancel)
        val pdf = result.pdf
        // A canceled layout ignores result.errorKey and always reports "file.office.failed".
        if (result.canceled || pdf == null) {
            // Every failure after open disposes the session. On success the session passes to the
            // returned Picked, which releases it in discard().
            session.dispose()
            return Picked(
                PaperFit.Kind.Pdf,
                name,
                emptyList(),
                0,
                (if (result.canceled) null else result.errorKey) ?: "file.office.failed",
            )
        }
        val pages = pdfPages(pdf)
        // pdfPages returns 0 for an unreadable file, so this also catches a conversion that is not
        // a valid PDF.
        if (pages < 1) {
            session.dispose()
            return Picked(PaperFit.Kind.Pdf, name, emptyList(), 0, "file.office.failed")
        }
        return Picked(
            PaperFit.Kind.Pdf,
            name,
            listOf(pdf),
            pages,
            office = session,
            officeInfo = result.info,
        )
    }

    /** Whether a PDF's pages differ in size (either orientation of the first page's size, within
     *  PaperFit.sameSheet's 1.5 pt, counts as the same); false when it cannot be read. */
    fun mixedSizes(f: File): Boolean = runCatching {
        ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { r ->
                val sizes = (0 until r.pageCount).map { i -> r.openPage(i).use { it.width.toDouble() to it.height.toDouble() } }
                val (w, h) = sizes.firstOrNull() ?: return@use false
                sizes.any { (pw, ph) ->
                    !((abs(pw - w) < 1.5 && abs(ph - h) < 1.5) || (abs(pw - h) < 1.5 && abs(ph - w) < 1.5))
                }
            }
        }
    }.getOrDefault(false)

    /** Page count of a PDF, 0 when it cannot be read. */
    fun pdfPages(f: File): Int = runCatching {
        ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { it.pageCount }
        }
    }.getOrDefault(0)

    /**
     * Hand a loaded [Picked] to the shared queue, one job per printer in
     * [serials]. [officePdf], when given, is printed instead of the picked
     * files. Empty [serials] → nothing.
     */
    fun submit(
        p: Picked,
        paper: Paper?,
        copies: Int,
        pages: List<Int>? = null,
        serials: List<String> = listOf(Driver.settings.printerSerial),
        turn: PageTurn = PageTurn.Auto,
        officePdf: File? = null,
        options: JobPrintOptions? = null,
    ) {
        // Returns before logging or launching, and p is neither discarded nor deleted.
        if (serials.isEmpty()) return
        val stamp = System.currentTimeMillis()
        val office = officePdf != null
        // An office conversion is always one PDF for every recipient.
        val docKind = if (office || p.kind == PaperFit.Kind.Pdf) JobDoc.PDF else JobDoc.IMAGES
        val src = officePdf?.let { listOf(it) } ?: p.files
        // The turn is not applied to an office conversion.
        val turnKey = if (!office) turn.key else null
        // Copies are clamped into 1..PageOrder.MAX_COPIES, e.g. 0 becomes 1 and 5000 becomes 999.
        val doc = JobDoc.of(docKind, src.map { it.path }, paper?.key, pages, copies.coerceIn(1, PageOrder.MAX_COPIES), turnKey, options)

        val kind = if (office) "office pdf" else p.kind.toString()
        // A page selection of [1, 3] on a 10-page document logs "2 of 10".
        val total = pages?.size ?: p.pages
        val paperKey = paper?.key ?: "own size"
        val turnNote = doc.turn?.let { "$it, " }.orEmpty()
        val dest = when {
            serials.size == 1 -> "printer ${serials[0]}"
            else -> "${serials.size} printers (${serials.joinToString(", ")})"
        }
        Log.info("print a file: $kind \"${p.name}\", $total of ${p.pages} page(s), $paperKey, x$copies, $turnNote$dest")

        Driver.scope.launch(Dispatchers.IO) {
            val multi = serials.size > 1
            val minted = mutableListOf<String>()
            serials.forEachIndexed { i, serial ->
                val id = if (multi) "f$stamp-${i + 1}" else "f$stamp"
                val rec = JobRecord(id, p.name.ifEmpty { "document" })
                minted.add(rec.id)
                // Each printer gets its own job record.
                Driver.enqueue(rec, doc, serial, multi || office) { result ->
                    if (result.outcome != JobOutcome.Printed) {
                        Log.info("print a file: ${rec.id} ended ${result.outcome}")
                    }
                    Notifier.finished(rec, result)
                }
            }
            // Runs only after every printer's job has been enqueued.
            if (office) p.discard()
            // With several printers the picked copies are no longer needed
            // here, unless they belong to a stored job.
            else if (multi && p.again == null) {
                // With a single printer the copies are not deleted here. sweep removes them once
                // they are a day old.
                p.files.forEach { runCatching { it.delete() } }
            }
            // A reprint replaces the stored job it came from.
            p.again?.let { old ->
                Log.info("print again: ${old.id} goes to ${serials.joinToString(", ")} as ${minted.joinToString(", ")}")
                // The old entry is dismissed only after the new jobs are enqueued.
                Driver.dismiss(old.id, false)
            }
        }
    }

    /** Best visible name the provider offers; falls back to the last path
     *  segment of the URI, then to "document". */
    private fun displayName(ctx: Context, u: Uri): String =
        runCatching {
            // A null cursor, an empty cursor or a throwing query all fall back to the URI's last
            // path segment.
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: u.lastPathSegment?.substringAfterLast('/') ?: "document"

    /** Some providers return the generic octet-stream for documents they do
     *  recognize by their own extension; honor what the extension says rather
     *  than refusing a readable file. */
    internal fun mimeOf(type: String?, name: String): String {
        if (type != null && type != "application/octet-stream" && type != "*/*") return type
        // The match is case-insensitive, so "Scan.PDF" maps to application/pdf. A name with no dot
        // falls through to the provider's type, or "" when there is none.
        return when (name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "gif" -> "image/gif"
            "heic", "heif" -> "image/heic"
            "pdf" -> "application/pdf"
            else -> type ?: ""
        }
    }

    /** Drop cached copies and office conversions older than a day. */
    fun sweep(ctx: Context) {
        // 24 × 60 × 60,000 = 86,400,000 ms, which fits in an Int.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60_000
        File(ctx.cacheDir, "files").listFiles()?.forEach {
            if (it.lastModified() < cutoff) it.delete()
        }
        File(ctx.cacheDir, "office").listFiles()?.forEach {
            // Office entries may be directories, so they are removed with their contents.
            if (it.lastModified() < cutoff) it.deleteRecursively()
        }
    }
}
