package com.calvetor.np2900w.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import com.calvetor.np2900w.core.Fit
import com.calvetor.np2900w.core.GrayPage
import com.calvetor.np2900w.core.PageSource
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import com.calvetor.np2900w.core.PaperFit
import java.io.File

/**
 * [PageSource] over image files, one configured paper per job.
 *
 * Each image is decoded bounded to the sheet's longest pixel edge, turned
 * upright per EXIF Orientation, placed on the sheet by `PaperFit.photo` and
 * rendered into a gray buffer in 512-row bands through a small reused ARGB
 * band (peak ≈ one decoded image + O(band)).
 */
class AndroidImageSource(
    private val files: List<File>,
    private val paper: Paper,
    private val turn: PageTurn = PageTurn.Auto,
) : PageSource {
    companion object {
        /** EXIF orientation (0 = none; handled by [decode]). */
        private fun exifTurn(f: File): Int = runCatching {
            // A missing or unreadable EXIF block falls back to 0 (no turn) through getOrElse.
            when (ExifInterface(f.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrElse { 0 }

        /**
         * Bounded decode: longest edge ~max(maxW,maxH) (header probe → coarse
         * inSampleSize so giant sources never materialize full-res), then
         * upright per EXIF Orientation. The caller recycles.
         */
        private fun decode(f: File, maxW: Int, maxH: Int): Bitmap {
            val want = maxOf(maxW, maxH)
            if (Build.VERSION.SDK_INT >= 28) {
                // ImageDecoder applies EXIF + samples at decode time (API 28+).
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(f)) { d, info, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    val longest = maxOf(info.size.width, info.size.height)
                    if (longest > want) {
                        // Scales both sides by the same ratio to keep the aspect. 4000×3000 with
                        // want 2000 gives s 0.5 and 2000×1500. The maxOf(1, …) keeps a very thin
                        // image from reaching a zero side.
                        val s = want.toDouble() / longest
                        d.setTargetSize(
                            maxOf(1, (info.size.width * s).toInt()),
                            maxOf(1, (info.size.height * s).toInt()))
                    }
                }
            }
            // Below API 28: BitmapFactory + EXIF rotation via a Matrix.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opts)
            var sample = 1
            // Doubles the sample only while the halved edge still reaches want, so the decoded
            // edge never drops below want. A 6000 px edge with want 2480 gives sample 2 and a 3000
            // px decode.
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= want) sample *= 2
            val raw = BitmapFactory.decodeFile(
                f.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IllegalArgumentException("unreadable image")
            val turn = exifTurn(f)
            if (turn == 0) return raw
            val m = Matrix().apply { postRotate(turn.toFloat()) }
            val up = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            // createBitmap may hand back the source itself, and recycling it then would destroy
            // the result.
            if (up !== raw) raw.recycle()
            return up
        }

        /** Upright pixel size WITHOUT full decode (header bounds + EXIF). */
        fun size(f: File): Pair<Int, Int>? = runCatching {
            if (Build.VERSION.SDK_INT >= 28) {
                var out: Pair<Int, Int>? = null
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(f)) { d, info, _ ->
                    out = info.size.width to info.size.height
                    // The size was already read from the header, so a 1×1 target keeps the unused
                    // decode tiny.
                    d.setTargetSize(1, 1) // we only wanted the header
                }.recycle()
                return@runCatching out
            }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opts)
            // A header that cannot be read leaves outWidth at 0 or below, which is reported as
            // null.
            if (opts.outWidth <= 0) null
            else if (exifTurn(f) % 180 != 0) opts.outHeight to opts.outWidth
            else opts.outWidth to opts.outHeight
        }.getOrNull()
    }

    override val pageCount: Int get() = files.size

    /** Sheet size in points. */
    override fun pageSizePt(index: Int): Pair<Double, Double> =
        paper.wPt to paper.hPt

    override fun renderGray(index: Int, dpi: Int): GrayPage {
        val pw = paper.widthPx(dpi)
        val ph = paper.heightPx(dpi)
        val bmp = decode(files[index], pw, ph) // upright, ≤ max(pw,ph) edge
        try {
            // Placement, scale and turn of the photo on the sheet.
            val f: Fit = PaperFit.photo(bmp.width, bmp.height, paper, dpi, turn)
            // One gray byte per sheet pixel, row stride pw.
            val gray = ByteArray(pw * ph)
            val band = Bitmap.createBitmap(pw, minOf(AndroidPdfSource.BAND, ph), Bitmap.Config.ARGB_8888)
            val argb = IntArray(band.height * pw)
            val canvas = Canvas(band)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) // smooth scaling
            val s = f.scale.toFloat()
            try {
                var y = 0
                while (y < ph) {
                    // The last band may be shorter than the bitmap, and only its h rows are read
                    // back.
                    val h = minOf(band.height, ph - y)
                    // The band is reused, so it is cleared to white first. Otherwise the previous
                    // band's pixels would show outside the photo.
                    band.eraseColor(android.graphics.Color.WHITE)
                    val m = Matrix().apply {
                        setScale(s, s)
                        if (f.rotate) {
                            // Rotating 90° about the origin moves the content to negative x, and
                            // shifting by f.w brings it back onto the sheet.
                            postRotate(90f); postTranslate(f.w.toFloat(), 0f)
                        }
                        // Subtracting y slides the sheet up so that band row 0 is sheet row y.
                        postTranslate(f.x.toFloat(), f.y.toFloat() - y)
                    }
                    canvas.drawBitmap(bmp, m, paint) // offscreen content clipped
                    band.getPixels(argb, 0, pw, 0, 0, pw, h)
                    AndroidPdfSource.lumaInto(argb, gray, y * pw, pw * h)
                    y += h
                }
            } finally {
                band.recycle()
            }
            return GrayPage(pw, ph, pw, gray, f.rotate)
        } finally {
            bmp.recycle()
        }
    }

    /** Nothing stays open between pages: each image is decoded and recycled within its render. */
    override fun close() {}
}
