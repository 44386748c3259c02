/*
 * Stand-in for the PDF renderer under Robolectric, whose PdfDocument draws nothing. PdfGenerator
 * keeps calling android.graphics.pdf.PdfDocument: each page is drawn on a real bitmap (Robolectric
 * native graphics, at twice the page size), and writeTo writes those pages as a real PDF through
 * Apache PDFBox. The document's own checks (one open page, closed document) stay as they are.
 */
package com.example.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument
    private var drawing: Pair<PdfDocument.PageInfo, Bitmap>? = null
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

    /**
     * A fixed handle of 1 is returned in place of a native document, so no native PDF object
     * exists behind it.
     */
    @Implementation
    fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(drawing == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter(Canvas::class.java, canvas),
            ClassParameter(PdfDocument.PageInfo::class.java, pageInfo)
        )
        ReflectionHelpers.setField(document, "mCurrentPage", page)
        drawing = pageInfo to bitmap
        return page
    }

    @Implementation
    fun nativeFinishPage(document: Long) {
        pages += checkNotNull(drawing)
        drawing = null
    }

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            for ((info, bitmap) in pages) {
                val size = PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())
                val page = PDPage(size).also { pdf.addPage(it) }
                val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val image = PDImageXObject.createFromByteArray(pdf, png.toByteArray(), "page")
                // Each page goes into the PDF as a single PNG image drawn at twice the page size,
                // so text and shapes come out as pixels, unlike Android's PdfDocument, which keeps
                // them as vector PDF content.
                PDPageContentStream(pdf, page).use { it.drawImage(image, 0f, 0f, size.width, size.height) }
            }
            pdf.save(out)
        }
    }

    @Implementation
    fun nativeClose(document: Long) {
        pages.clear()
    }

    private companion object {
        const val SCALE = 2
    }
}
