package com.calvetor.np2900w.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.max
import kotlin.math.min

/**
 * QR reading and generation for the remote-print flow.
 *
 * Reading uses ZXing's multi-code detector, so one image can yield several QRs.
 */
object QrCodes {
    /** Longest side a decode bitmap needs; larger images are decimated. */
    const val MAX_SIDE = 1600

    /** Thorough hints for still images. */
    private val hard: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /** Cheap hints for per-frame camera scanning. */
    private val quick: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /** A module matrix: [dark] reads row-major at [size]. */
    class Matrix(val size: Int, private val dark: BooleanArray) {
        // There is no bounds check on x; x and y must each lie in 0 until size.
        operator fun get(x: Int, y: Int) = dark[y * size + x]
    }

    fun encode(text: String): Matrix {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Requested size 0 with margin 0 gives one cell per module, so the width equals the module
        // count.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val n = m.width
        // Cell it is x = it % n, y = it / n, matching the row-major indexing of get.
        val dark = BooleanArray(n * n) { m[it % n, it / n] }
        return Matrix(n, dark)
    }

    /** Every distinct QR text in [argb], invite payloads first. Tries the image
     *  as shot, then colour-inverted, each with two binarizers. */
    fun read(argb: IntArray, width: Int, height: Int): List<String> {
        val (px, w, h) = shrink(argb, width, height)
        val source = RGBLuminanceSource(w, h, px)
        // Drops texts seen again on later passes and keeps discovery order, which the stable sort
        // in order preserves within each rank.
        val found = LinkedHashSet<String>()
        // Pass order is normal Hybrid, normal Global, inverted Hybrid, then inverted Global.
        for (src in listOf(source, InvertedLuminanceSource(source))) {
            listOf(HybridBinarizer(src), GlobalHistogramBinarizer(src)).forEach { binarizer ->
                try {
                    // Decode failures are swallowed so the remaining passes still run.
                    QRCodeMultiReader().decodeMultiple(BinaryBitmap(binarizer), hard)
                        .mapTo(found) { it.text }
                } catch (e: ReaderException) {
                } catch (e: IllegalArgumentException) {
                } catch (e: ArrayIndexOutOfBoundsException) {
                }
                // An invite found this pass: stop scanning.
                if (found.any { RemoteWire.parseInvite(it) != null }) return order(found)
            }
        }
        return order(found)
    }

    /**
     * The cheap per-frame pass: luminance straight from the camera plane, a
     * central square crop, retried inverted only when nothing was found.
     * Returns null when no code decodes.
     */
    fun readFrame(y: ByteArray, rowStride: Int, width: Int, height: Int): String? {
        // The crop is 80% of the shorter side, centred. For 1280x720 that is a 576 square at left
        // 352, top 72.
        val side = min(width, height).let { (it * 0.8).toInt() }
        return try {
            // The row stride is given as the data width, so row padding past width is skipped. A
            // crop outside stride x height throws IllegalArgumentException, which yields null.
            val source = PlanarYUVLuminanceSource(
                y, rowStride, height,
                (width - side) / 2, (height - side) / 2, side, side, false,
            )
            // Only NotFoundException triggers the inverted retry. Checksum or format failures go
            // straight to null.
            try {
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                QRCodeReader().decode(bitmap, quick).text
            } catch (e: NotFoundException) {
                // Light-on-dark codes: retry inverted.
                val bitmap = BinaryBitmap(HybridBinarizer(InvertedLuminanceSource(source)))
                QRCodeReader().decode(bitmap, quick).text
            }
        } catch (e: ReaderException) {
            // Every decode failure, including a failed inverted retry, is reported as null.
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: ArrayIndexOutOfBoundsException) {
            null
        }
    }

    /** Valid invites first, then broken invites, then anything else. */
    private fun order(found: Collection<String>) = found.sortedBy {
        // sortedBy is stable, so codes of equal rank keep their discovery order.
        when {
            RemoteWire.parseInvite(it) != null -> 0
            RemoteWire.classify(it) == RemoteWire.Scan.BrokenInvite -> 1
            else -> 2
        }
    }

    /** Decimate by sampling so the longest side fits [MAX_SIDE]. */
    private fun shrink(argb: IntArray, w: Int, h: Int): Triple<IntArray, Int, Int> {
        // Uses ceiling division. For example, 4000x3000 gives factor 3 and 1333x1000.
        val factor = max(1, (max(w, h) + MAX_SIDE - 1) / MAX_SIDE)
        if (factor == 1) return Triple(argb, w, h)
        val nw = w / factor
        val nh = h / factor
        val out = IntArray(nw * nh)
        for (y in 0 until nh) {
            // Takes the top-left pixel of each factor x factor block without averaging. Leftover
            // columns and rows past nw * factor and nh * factor are dropped.
            val src = y * factor * w
            val dst = y * nw
            for (x in 0 until nw) out[dst + x] = argb[src + x * factor]
        }
        return Triple(out, nw, nh)
    }
}
