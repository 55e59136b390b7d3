// Stand-in for the device's PDF library (PdfDocument's native part, absent under Robolectric): a shadow that keeps each page's text and images and writes them as a PDF 1.4 file.
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Only drawText and the drawBitmap(bitmap, src, dst, paint) overload reach the file; any other
 * canvas call draws nothing, unlike Android's PdfDocument.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class PageCanvas(val info: PdfDocument.PageInfo) : Canvas() {
        val ops = StringBuilder()
        val images = mutableListOf<Bitmap>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            // Paint colour and typeface are ignored, every string is set in Helvetica, and
            // characters outside ISO-8859-1 become '?'.
            ops.append("BT /F1 ${paint.textSize} Tf $x ${info.pageHeight - y} Td ($escaped) Tj ET\n")
        }

        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
            images += bitmap
            // The whole bitmap is drawn even when src selects part of it, and its alpha is
            // dropped.
            ops.append("q ${dst.width()} 0 0 ${dst.height()} ${dst.left} ${info.pageHeight - dst.bottom} cm /Im${images.size} Do Q\n")
        }
    }

    private val pages = mutableListOf<PageCanvas>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val ctor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(PageCanvas(pageInfo), pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.canvas as PageCanvas
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.info }

    /**
     * Nothing is checked or released, so pages can still be started after close, where Android
     * throws IllegalStateException.
     */
    @Implementation
    fun close() {}

    @Implementation
    fun writeTo(out: OutputStream) {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += buf.size()
            buf.write("${offsets.size} 0 obj\n".toByteArray(Charsets.ISO_8859_1))
            buf.write(body)
            buf.write("\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        fun obj(body: String) = obj(body.toByteArray(Charsets.ISO_8859_1))
        fun stream(dict: String, data: ByteArray) =
            obj("<< $dict /Length ${data.size} >>\nstream\n".toByteArray(Charsets.ISO_8859_1) + data + "\nendstream".toByteArray(Charsets.ISO_8859_1))

        buf.write("%PDF-1.4\n".toByteArray(Charsets.ISO_8859_1))
        // objects 1-3: catalog, page tree, font; then per page: page, content, images
        var next = 4
        val pageIds = pages.map { p -> next.also { next += 2 + p.images.size } }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { i, p ->
            val id = pageIds[i]
            val xobjects = p.images.indices.joinToString(" ") { "/Im${it + 1} ${id + 2 + it} 0 R" }
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.info.pageWidth} ${p.info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> /XObject << $xobjects >> >> /Contents ${id + 1} 0 R >>")
            stream("", p.ops.toString().toByteArray(Charsets.ISO_8859_1))
            p.images.forEach { bmp ->
                val pixels = IntArray(bmp.width * bmp.height)
                bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                val rgb = ByteArrayOutputStream()
                DeflaterOutputStream(rgb).use { z -> pixels.forEach { c -> z.write(c shr 16); z.write(c shr 8); z.write(c) } }
                stream("/Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray())
            }
        }
        val xref = buf.size()
        buf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { String.format("%010d 00000 n \n", it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray(Charsets.ISO_8859_1))
        out.write(buf.toByteArray())
    }
}
