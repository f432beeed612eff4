/*
 * STAND-IN for the host's PDF renderer: Android's android.graphics.pdf.PdfRenderer draws with the
 * phone's native PDF engine, which Robolectric (the app's host here) does not have, so a PDF would
 * have no pages. These Robolectric shadows hand the page count, the page sizes (in points) and
 * Page.render to Apache PDFBox, which draws into the Bitmap through the same transform, clip and
 * mode. Registered for the tests and the start command alike in src/test/resources/robolectric.properties.
 */
package com.calvetor.np2900w.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.Channels

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    var doc: PDDocument? = null
    lateinit var pdf: PDFRenderer

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Reads the whole file through the descriptor, which stays open: the caller closes it.
        val ch = FileInputStream(input.fileDescriptor).channel.position(0)
        val bytes = Channels.newInputStream(ch).readBytes()
        doc = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            // Android refuses a PDF that needs a password with a SecurityException.
            throw SecurityException("password required or incorrect password")
        } catch (e: IOException) {
            throw IOException("file not in PDF format or corrupted", e)
        }
        pdf = PDFRenderer(doc)
    }

    @Implementation
    fun getPageCount(): Int = open().numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until open().numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    fun close() { open().close(); doc = null }

    fun open(): PDDocument = doc ?: throw IllegalStateException("Document already closed")
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var w = 0f
    private var h = 0f

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
        val page = owner.open().getPage(index)
        val box = page.cropBox
        // A page turned by a quarter reports its sides swapped, as it is shown.
        val quarter = page.rotation % 180 != 0
        w = if (quarter) box.height else box.width
        h = if (quarter) box.width else box.height
    }

    @Implementation fun getIndex(): Int = index
    @Implementation fun getWidth(): Int = w.toInt()
    @Implementation fun getHeight(): Int = h.toInt()
    @Implementation fun close() {}

    /** Draws the page over what [dest] holds: points to pixels by [transform], or scaled to fill
     *  [clip] (else the bitmap) when there is none; only inside [clip]. */
    @Implementation
    fun render(dest: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val bw = dest.width; val bh = dest.height
        val px = IntArray(bw * bh)
        dest.getPixels(px, 0, bw, 0, 0, bw, bh)
        val img = BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, bw, bh, px, 0, bw)
        val g = img.createGraphics()
        val area = clip ?: Rect(0, 0, bw, bh)
        val v = FloatArray(9)
        (transform ?: Matrix().apply {
            setScale(area.width() / w, area.height() / h)
            postTranslate(area.left.toFloat(), area.top.toFloat())
        }).getValues(v)
        try {
            g.background = Color.WHITE
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.clipRect(area.left, area.top, area.width(), area.height())
            g.transform(AffineTransform(v[Matrix.MSCALE_X].toDouble(), v[Matrix.MSKEW_Y].toDouble(), v[Matrix.MSKEW_X].toDouble(),
                v[Matrix.MSCALE_Y].toDouble(), v[Matrix.MTRANS_X].toDouble(), v[Matrix.MTRANS_Y].toDouble()))
            owner.pdf.renderPageToGraphics(index, g, 1f, 1f,
                if (mode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW)
        } finally { g.dispose() }
        img.getRGB(0, 0, bw, bh, px, 0, bw)
        dest.setPixels(px, 0, bw, 0, 0, bw, bh)
    }
}
