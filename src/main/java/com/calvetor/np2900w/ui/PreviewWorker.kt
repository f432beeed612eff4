package com.calvetor.np2900w.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import com.calvetor.np2900w.app.AndroidImageSource
import com.calvetor.np2900w.app.AndroidPdfSource
import com.calvetor.np2900w.core.Halftone
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.PageSource
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PlacementSettings
import com.calvetor.np2900w.core.SheetImage
import com.calvetor.np2900w.core.SheetPreview
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Renders the preview pages on a single background thread: the wanted big page comes first,
 * then the wanted thumbs. Results made for an older generation of settings are thrown away.
 */
class PreviewWorker(private val deliver: (page: Int, gen: Int) -> Unit) {

    /** The document to preview: a PDF or a list of image files. */
    sealed class Doc {
        data class Pdf(val file: File) : Doc()
        data class Images(val files: List<File>) : Doc()
    }

    /** The settings as one whole, so a rendered page is always from a single setting. */
    data class Look(
        val paper: Paper?,
        val turn: PageTurn,
        val whitePoint: Int,
        val darkness: Int,
        val placement: PlacementSettings,
        val fit: Boolean,
        val margin: Double,
    ) {
        /** All the settings joined into one string. */
        val key get() = "${paper?.key ?: "-"}|${turn.key}|$whitePoint|$darkness|$placement|$fit|$margin"
    }

    /** A rendered preview bitmap with the size it is shown at. */
    class Picture(val image: Bitmap, val width: Int, val height: Int)

    private val lock = Object()
    private var thread: Thread? = null
    private var stopped = false
    private var gen = 0
    private var doc: Doc? = null
    private var look: Look? = null
    private var wantBig = -1
    private var wantThumbs: List<Int> = emptyList()

    private val bigs = HashMap<Int, Picture>()
    private val bigOrder = ArrayList<Int>()
    private val thumbs = HashMap<Int, Picture>()
    private val fails = HashSet<Int>()
    private val bleeds = HashMap<Int, Boolean>()

    fun start() {
        // Once started, the thread stays set, so a later call does nothing, even after stop.
        if (thread != null) return
        val t = Thread({ loop() }, "np2900w.preview")
        t.isDaemon = true
        t.start()
        thread = t
    }

    fun stop() {
        synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }
    }

    /** Forgets every earlier render and starts on a new source and a new set of settings. */
    fun regenerate(d: Doc, l: Look): Int = synchronized(lock) {
        // The caller keeps this number to match it against the gen passed to deliver.
        gen++
        doc = d
        look = l
        bigs.clear(); bigOrder.clear(); thumbs.clear(); fails.clear(); bleeds.clear()
        lock.notifyAll()
        gen
    }

    /** Asks for the page to come first, and for the filmstrip thumbs to follow. */
    fun want(big: Int, thumbsWanted: List<Int>) {
        synchronized(lock) {
            wantBig = big
            wantThumbs = thumbsWanted
            lock.notifyAll()
        }
    }

    fun big(p: Int): Picture? = synchronized(lock) { bigs[p] }

    fun thumb(p: Int): Picture? = synchronized(lock) { thumbs[p] }

    fun failed(p: Int): Boolean = synchronized(lock) { p in fails }

    /** Whether a page reaches the paper edge, once rendered; null while not yet known. */
    fun bleed(p: Int): Boolean? = synchronized(lock) { bleeds[p] }

    private fun alive(g: Int): Boolean = synchronized(lock) { gen == g && !stopped }

    private fun loop() {
        var source: PageSource? = null
        var sourceOf = ""
        try {
            while (true) {
                var page: Int
                var target: Doc
                var settings: Look
                var myGen: Int
                synchronized(lock) {
                    while (true) {
                        // Returning here still runs the finally block, which closes the source.
                        if (stopped) return
                        val d = doc
                        val l = look
                        var next = -1
                        if (d != null && l != null) {
                            next = when {
                                // The big page comes before any thumb. Pages in fails are not
                                // tried again until regenerate clears the set.
                                wantBig >= 0 && wantBig !in bigs && wantBig !in fails -> wantBig
                                else -> wantThumbs.firstOrNull { it !in thumbs && it !in fails } ?: -1
                            }
                            if (next >= 0) {
                                page = next
                                target = d
                                settings = l
                                myGen = gen
                                break
                            }
                        }
                        // Woken by regenerate, want or stop.
                        lock.wait()
                    }
                }

                // A CancellationException means the generation changed or the worker stopped
                // mid-render. The page is then neither stored nor marked failed, and the loop
                // picks again under the new settings.
                val made = try {
                    // Only re-make the source when the document, the paper or the turn has changed.
                    val key = "$target|${settings.paper?.key ?: "-"}|${settings.turn.key}"
                    if (key != sourceOf || source == null) {
                        source?.close()
                        // Clearing the source before building it means a constructor that throws
                        // leaves null rather than a closed source. The next page then rebuilds it.
                        source = null
                        source = when (val t = target) {
                            is Doc.Pdf -> AndroidPdfSource(t.file, settings.paper, settings.turn)
                            is Doc.Images -> AndroidImageSource(
                                t.files, settings.paper ?: Paper.A4, settings.turn)
                        }
                        sourceOf = key
                    }
                    val src = source!!
                    // A page past the end is reported as a failure, so it is not asked for again.
                    if (page >= src.pageCount) error("no page ${page + 1}")
                    val full = SheetPreview.make(
                        src, page,
                        Halftone(settings.whitePoint, darkness = settings.darkness),
                        settings.placement,
                        settings.fit,
                        settings.margin,
                        BIG_HEIGHT,
                    ) { alive(myGen) }
                    var bigPicture = picture(full)
                    // The thumb is shrunk from the big render, so each page is rendered only once.
                    val filmPicture = picture(full.shrink(THUMB_HEIGHT))
                    Triple(bigPicture, filmPicture, full.fullBleed)
                } catch (e: CancellationException) {
                    continue
                } catch (e: Throwable) {
                    Log.warn("print a file: preview of page ${page + 1}: ${e.message}")
                    Triple(null, null, false)
                }

                synchronized(lock) {
                    // A result from an older generation is dropped. The deliver call still runs
                    // with that old gen, so the receiver must compare it with the current one.
                    if (gen != myGen) return@synchronized // the settings changed, throw it away
                    val (b, t, bled) = made
                    if (b != null) {
                        bigs[page] = b
                        bigOrder.remove(page); bigOrder.add(page)
                        // Keep at most BIG_KEEP big pictures; the oldest are dropped first.
                        var guard = bigOrder.size
                        // The guard caps the passes at the list's size. Without it, the wanted
                        // page could be moved to the back over and over and the loop might never
                        // end.
                        while (bigOrder.size > BIG_KEEP && guard-- > 0) {
                            val drop = bigOrder.removeAt(0)
                            // The wanted page stays and goes to the back of the order instead.
                            if (drop != wantBig) bigs.remove(drop) else bigOrder.add(drop)
                        }
                        // Both pictures come from the same render, so a stored big page always has
                        // its thumb.
                        thumbs[page] = t!!
                        bleeds[page] = bled
                    } else {
                        fails.add(page)
                    }
                }
                // This runs on the worker thread, outside the lock, for both successes and
                // failures.
                deliver(page, myGen)
            }
        } finally {
            source?.close()
        }
    }

    companion object {
        const val THUMB_HEIGHT = 140
        const val BIG_HEIGHT = 760
        /** How many big pictures are kept; the oldest are dropped first. */
        const val BIG_KEEP = 12

        /** A grayscale sheet image to an opaque ARGB bitmap, turned the way it should sit on the page. */
        fun picture(s: SheetImage): Picture {
            val pixels = IntArray(s.width * s.height)
            for (i in pixels.indices) {
                // The mask keeps the gray level in 0..255, so a byte of -56 becomes 200.
                val v = s.pixels[i].toInt() and 0xFF
                // Alpha is 0xFF and the gray is copied to R, G and B, so 200 gives 0xFFC8C8C8.
                pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
            val image = Bitmap.createBitmap(pixels, s.width, s.height, Bitmap.Config.ARGB_8888)
            if (!s.turned) return Picture(image, s.width, s.height)
            // A page that goes sideways: the bitmap turns a quarter.
            val turned = Bitmap.createBitmap(
                image, 0, 0, s.width, s.height,
                Matrix().apply { postRotate(-90f) }, true)
            // createBitmap can hand back the same bitmap, so only a new one lets the source be
            // recycled.
            if (turned != image) image.recycle()
            // After a quarter turn, width and height swap places.
            return Picture(turned, s.height, s.width)
        }
    }
}
