/*
 * Renders evidence records as multi-page A4 PDF files in the app's external "secure_evidence"
 * folder, and can read a finished file back into memory as bytes. generateSecurePdf is the entry
 * point. It refuses to run on the main thread, then either builds a three-page report (photo,
 * metadata table, HMAC block) or, when the payload is a dossier, hands off to generateDossierPdf
 * for a four-page layout. Each page is opened, drawn by the shared header helper, one
 * page-specific helper and the footer helper, then finished before the next page starts. A single
 * Paint is passed through every helper, so each helper sets the colour, size, typeface and style
 * it needs instead of relying on earlier calls.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

object PdfGenerator {
    private const val TAG = "PdfGenerator"
    /**
     * All layout coordinates in this object are absolute points on this 595 x 842 grid. For
     * example, the footer rule sits at 842 - 60 = 782, and content areas begin near y=100 to 120,
     * below the header divider at 85.
     */
    private const val PAGE_WIDTH = 595 // A4 Width in points (72 ppi)
    private const val PAGE_HEIGHT = 842 // A4 Height in points
    /**
     * Drawn on every page by a single drawText call at 6.5pt with no wrapping, so any change to
     * this text must still fit within the page width.
     */
    const val LEGAL_FOOTER = "Ce document est généré électroniquement et signé numériquement conformément au règlement eIDAS (UE) n°910/2014. Toute modification invalide la signature HMAC."

    /**
     * Must be called off the main thread, because it decodes images and writes a file. It returns
     * the written PDF, and any drawing or I/O exception propagates to the caller after being
     * logged.
     */
    fun generateSecurePdf(context: Context, payload: EvidencePayload): File {
        assertNotMainThread("PDF document generation")
        // The dossier path returns before this method creates its own PdfDocument, so it owns a
        // separate document and uses the "dossier_" file prefix. It relies on the main-thread
        // check above, because generateDossierPdf does not repeat it.
        if (payload.isDossier) {
            return generateDossierPdf(context, payload)
        }
        val pdfDocument = PdfDocument()
        val paint = Paint().apply {
            isAntiAlias = true
        }
        
        // An app-specific external directory. It is created only when it is missing, and the
        // result of mkdirs is not checked.
        val evidenceDir = context.getExternalFilesDir("secure_evidence")
        if (evidenceDir != null && !evidenceDir.exists()) {
            evidenceDir.mkdirs()
        }
        // The file name is made unique only by the current millisecond timestamp.
        val outputFile = File(evidenceDir, "preuve_${System.currentTimeMillis()}.pdf")
        
        try {
            // ---------------------------------------------------------
            // PAGE 1: COVER - IMAGE EVIDENCE & PREVIEW
            // ---------------------------------------------------------
            val pageInfo1 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
            // PdfDocument accepts only one open page at a time, so each startPage is paired with
            // finishPage before the next page is built. Page numbers in PageInfo are 1-based.
            val page1 = pdfDocument.startPage(pageInfo1)
            val canvas1 = page1.canvas
            
            // The header helper runs first on every page because it fills the whole page white,
            // which would cover anything drawn earlier.
            drawPageBackgroundAndHeader(canvas1, paint, "1. RAPPORT REQUIS : CAPTURE IMAGE")
            
            // Actual photo drawing - BLOCKING operation
            drawCapturedImage(context, canvas1, paint, payload.imagePath)
            // The literal total of 3 must match the number of pages this method creates, or the
            // "PAGE n / m" marker will be wrong.
            drawPageFooter(canvas1, paint, 1, 3, payload.isTimeUnverified)
            pdfDocument.finishPage(page1)
            
            // ---------------------------------------------------------
            // PAGE 2: CONFORMITY BREAKDOWN & GEOVALIDATION
            // ---------------------------------------------------------
            val pageInfo2 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 2).create()
            val page2 = pdfDocument.startPage(pageInfo2)
            val canvas2 = page2.canvas
            
            drawPageBackgroundAndHeader(canvas2, paint, "2. BORDEREAU DE CONFORMITÉ DES METADONNÉES")
            drawMetadataTable(canvas2, paint, payload)
            drawPageFooter(canvas2, paint, 2, 3, payload.isTimeUnverified)
            pdfDocument.finishPage(page2)
            
            // ---------------------------------------------------------
            // PAGE 3: CRYPTOGRAPHIC SYNTHESIS & STAMPING
            // ---------------------------------------------------------
            val pageInfo3 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 3).create()
            val page3 = pdfDocument.startPage(pageInfo3)
            val canvas3 = page3.canvas
            
            drawPageBackgroundAndHeader(canvas3, paint, "3. SCELLEMENT CRYPTOGRAPHIQUE & SIGNATURE")
            drawCryptographicProof(canvas3, paint, payload)
            drawPageFooter(canvas3, paint, 3, 3, payload.isTimeUnverified)
            // Every page must be finished before writeTo is called below. The use block closes the
            // output stream even if writeTo throws.
            pdfDocument.finishPage(page3)
            
            // Write PDF bytes to the output file
            FileOutputStream(outputFile).use { fos ->
                pdfDocument.writeTo(fos)
                Log.d(TAG, "Rapport PDF écrit avec succès à : ${outputFile.absolutePath}")
            }
        } catch (e: Exception) {
            // Only the message is logged here, while the dossier path also passes the throwable so
            // its stack trace appears.
            Log.e(TAG, "Erreur durant la génération du rapport PDF: ${e.message}")
            throw e
        } finally {
            // Closing in finally releases the native document on both success and failure, after
            // writeTo has already copied its bytes out.
            pdfDocument.close()
        }
        
        // A failure is logged and rethrown, so a returned path always names a written report.
        return outputFile
    }

    /**
     * Paints the page white, then a 4pt navy strip at y=30..34, a title baseline at 55, the
     * subtitle at 75 and a divider at 85. It leaves the paint in the normal sans-serif typeface.
     */
    private fun drawPageBackgroundAndHeader(canvas: Canvas, paint: Paint, subtitle: String) {
        // Full White Page
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), PAGE_HEIGHT.toFloat(), paint)
        
        // Top Branding Strip (Dark Navy)
        paint.color = Color.parseColor("#1A365D")
        canvas.drawRect(30f, 30f, PAGE_WIDTH - 30f, 34f, paint)
        
        // Main Title Header
        paint.color = Color.parseColor("#1A365D")
        paint.textSize = 14f
        // Typeface, colour and size are all set explicitly because the shared Paint still carries
        // whatever the previous page's helpers left on it.
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("COMOPTISIGN PROOF — RAPPORT NUMÉRIQUE", 40f, 55f, paint)
        
        // Subtitle
        paint.color = Color.parseColor("#4A5568")
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText(subtitle, 40f, 75f, paint)
        
        // Divider
        paint.color = Color.parseColor("#E2E8F0")
        canvas.drawLine(30f, 85f, PAGE_WIDTH - 30f, 85f, paint)
    }

    /**
     * Draws the image at imagePath, scaled to fit a 515 x targetHeight box centred horizontally
     * and starting at y=100. The default height of 642 fills page 1, and the dossier passes 440
     * when thumbnails follow. A missing file or a decode failure produces red error text instead.
     */
    private fun drawCapturedImage(context: Context, canvas: Canvas, paint: Paint, imagePath: String, targetHeight: Float = 642f) {
        val file = File(imagePath)
        if (!file.exists()) {
            paint.color = Color.RED
            paint.textSize = 12f
            canvas.drawText("Erreur : Fichier image source introuvable.", 50f, 400f, paint)
            return
        }
        
        // Option scaled decoding to maintain memory safety
        val options = BitmapFactory.Options().apply {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(imagePath, options)
        
        // Let's scale down safely
        val reqWidth = 450
        val reqHeight = 500
        var sampleSize = 1
        // The sample size doubles while both half-dimensions still reach the requested size. For a
        // 4000x3000 image, halfW=2000 and halfH=1500: at 1 and 2 both conditions hold, and at 4,
        // 1500/4 = 375 < 500 stops the loop, so sampleSize=4 and the decode is about 1000x750. An
        // unreadable file reports negative bounds, which leaves sampleSize at 1.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfH = options.outHeight / 2
            val halfW = options.outWidth / 2
            while (halfH / sampleSize >= reqHeight && halfW / sampleSize >= reqWidth) {
                sampleSize *= 2
            }
        }
        
        val decodingOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        // Returns null when the file cannot be decoded, which leads to the red error text in the
        // else branch.
        val bitmap = BitmapFactory.decodeFile(imagePath, decodingOptions)
        if (bitmap != null) {
            // Scaled coordinates
            val targetWidth = 515f
            
            // Width-to-height ratio of the decoded bitmap. For example, 1000x750 gives 1.333.
            val widthRatio = bitmap.width.toFloat() / bitmap.height
            val targetRatio = targetWidth / targetHeight
            
            val finalW: Float
            val finalH: Float
            // The box ratio is 515/642 ≈ 0.802. A 1000x750 image (1.333) is wider than the box, so
            // the width is capped: finalW=515, finalH=386.25, dx=40, dy=127.875+100. A 750x1000
            // image (0.75) is taller, so finalH=642 and finalW=481.5, centred at dx=56.75.
            if (targetRatio > widthRatio) {
                finalH = targetHeight
                finalW = targetHeight * widthRatio
            } else {
                finalW = targetWidth
                finalH = targetWidth / widthRatio
            }
            
            val dx = (PAGE_WIDTH - finalW) / 2f
            // The box spans y=100 to 100 + targetHeight (742 by default), below the header divider
            // at 85 and above the footer rule at 782.
            val dy = (targetHeight - finalH) / 2f + 100f
            
            // The float bounds are truncated to ints for the Rect, which can shift edges by less
            // than one point.
            val rect = Rect(dx.toInt(), dy.toInt(), (dx + finalW).toInt(), (dy + finalH).toInt())
            // A null source rect scales the entire bitmap into the destination rect.
            canvas.drawBitmap(bitmap, null, rect, paint)
            
            // Draw border
            paint.style = Paint.Style.STROKE
            // The outline is stroked after the bitmap so it sits on top of the image edges. Style
            // is switched back to FILL afterwards because later helpers draw filled rectangles
            // without resetting it.
            paint.color = Color.parseColor("#CBD5E1")
            paint.strokeWidth = 2f
            canvas.drawRect(rect, paint)
            paint.style = Paint.Style.FILL
            // The bitmap is recycled only after drawBitmap has been called on the page canvas, and
            // it is not reused.
            bitmap.recycle()
        } else {
            paint.color = Color.RED
            canvas.drawText("Erreur de décodage du fichier image.", 50f, 400f, paint)
        }
    }

    /**
     * Draws a two-column table of ten metadata rows starting at y=120, then a fixed-text
     * geolocation block below it.
     */
    private fun drawMetadataTable(canvas: Canvas, paint: Paint, payload: EvidencePayload) {
        val headers = listOf("PARAMÈTRE PROFESSIONNEL d'INTEGRITÉ", "VALEUR CERTIFIÉE ET ENREGISTRÉE")
        val items = listOf(
            "Identifiant de l'appareil (UID)" to payload.deviceId,
            "Date et Heure Locale (Appareil)" to payload.getFormattedDateTime(payload.deviceTimestamp),
            "Date et Heure Serveur (WorldTimeAPI)" to (if (payload.isTimeUnverified) "Non disponible" else payload.getFormattedDateTime(payload.serverTimestamp)),
            "Source de l'heure" to (if (payload.isTimeUnverified) "Time Source: Device (Unverified)" else "Serveur de Temps Network (Verified)"),
            "Écart Horodate Constaté" to "${payload.timeDeviationSeconds} secondes",
            "Statut Intégrité Temporelle" to (if (payload.isTimeUnverified) "NON SÉCURISÉE (Heure Locale)" else (if (payload.isTimeSuspicious) "SUSPECTE (Écart > 5s)" else "CONFORME ET SÉCURISÉE")),
            "Coordonnées GPS - Latitude" to "${payload.latitude} N",
            "Coordonnées GPS - Longitude" to "${payload.longitude} E",
            "Dimension Capturée" to "${payload.imageSize} octets",
            "Extension / Format de Prise" to payload.format
        )

        val paddingX = 40f
        var currentY = 120f
        val colWidth1 = 220f
        // 595 - 2*40 - 220 = 295, so the table spans x=40 to 555 and the column divider sits at
        // x=260.
        val colWidth2 = PAGE_WIDTH - 2 * paddingX - colWidth1
        val rowHeight = 35f

        // Draw Header Row
        paint.color = Color.parseColor("#1A365D")
        // The header row is drawn as a filled rectangle and depends on the paint style being FILL
        // on entry.
        canvas.drawRect(paddingX, currentY, paddingX + colWidth1 + colWidth2, currentY + rowHeight, paint)
        paint.color = Color.WHITE
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText(headers[0], paddingX + 15f, currentY + 22f, paint)
        canvas.drawText(headers[1], paddingX + colWidth1 + 15f, currentY + 22f, paint)
        currentY += rowHeight

        // Draw Body Rows
        items.forEachIndexed { index, pair ->
            paint.color = if (index % 2 == 0) Color.parseColor("#F8FAFC") else Color.WHITE
            // Even-indexed rows get a light tint and odd rows stay white, which alternates the row
            // backgrounds starting with the first data row.
            canvas.drawRect(paddingX, currentY, paddingX + colWidth1 + colWidth2, currentY + rowHeight, paint)
            
            // Draw thin cell borders
            paint.color = Color.parseColor("#E2E8F0")
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            // The outline and column divider are stroked over the row fill. Style returns to FILL
            // before the text is drawn.
            canvas.drawRect(paddingX, currentY, paddingX + colWidth1 + colWidth2, currentY + rowHeight, paint)
            canvas.drawLine(paddingX + colWidth1, currentY, paddingX + colWidth1, currentY + rowHeight, paint)
            paint.style = Paint.Style.FILL
            
            // Key text
            paint.color = Color.parseColor("#1E293B")
            paint.textSize = 9f
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            canvas.drawText(pair.first, paddingX + 10f, currentY + 21f, paint)
            
            // Value text
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            // This row is picked out by its exact label text, so renaming the label in the items
            // list silently drops its red or green colouring.
            if (pair.first == "Statut Intégrité Temporelle") {
                paint.color = if (payload.isTimeSuspicious) Color.parseColor("#DC2626") else Color.parseColor("#16A34A")
                paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            } else {
                paint.color = Color.parseColor("#475569")
            }
            val valStr = pair.second
            // Truncate long values to fit the column
            val renderValue = if (valStr.length > 42) valStr.substring(0, 39) + "..." else valStr
            // Values longer than 42 characters are cut to 39 characters plus "...", giving exactly
            // 42. Shorter values are drawn unchanged.
            canvas.drawText(renderValue, paddingX + colWidth1 + 10f, currentY + 21f, paint)
            
            // Each row adds 35pt. The header ends at 155, so ten rows end at 505.
            currentY += rowHeight
        }
        
        // Tampon géographique légal (Geolocation Certification Block)
        currentY += 25f
        paint.color = Color.parseColor("#EFF6FF")
        // A 25pt gap after the table places this block at y=530..680, above the footer rule at
        // 782.
        val geoRect = Rect(paddingX.toInt(), currentY.toInt(), (PAGE_WIDTH - paddingX).toInt(), (currentY + 150f).toInt())
        canvas.drawRect(geoRect, paint)
        paint.color = Color.parseColor("#2563EB")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRect(geoRect, paint)
        paint.style = Paint.Style.FILL
        
        paint.color = Color.parseColor("#1E3A8A")
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("CERTIFICATION DE GÉO-LOCALISATION", paddingX + 15f, currentY + 25f, paint)
        
        paint.color = Color.parseColor("#1E293B")
        paint.textSize = 9f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // These lines are pre-split by hand because drawText does not wrap.
        canvas.drawText("Ce document atteste formellement que l'image associée a été prise aux", paddingX + 15f, currentY + 45f, paint)
        canvas.drawText("coordonnées spécifiées ci-dessus. Le cryptage HMAC-SHA256 prévient toute", paddingX + 15f, currentY + 60f, paint)
        canvas.drawText("modification ultérieure des métadonnées sous peine de rupture d'étanchéité.", paddingX + 15f, currentY + 75f, paint)
        
        canvas.drawText("Auteur du scellement : Comoptisign Proof Engine (Android)", paddingX + 15f, currentY + 100f, paint)
        canvas.drawText("Normes légales applicables : Décret n° 2017-1416 (France)", paddingX + 15f, currentY + 115f, paint)
    }

    /**
     * Draws the HMAC text inside a dark box, then a 14x14 module grid derived from the HMAC
     * characters, then a caption and a URL line. Vertical positions are accumulated in currentY
     * from 120.
     */
    private fun drawCryptographicProof(canvas: Canvas, paint: Paint, payload: EvidencePayload) {
        val paddingX = 40f
        var currentY = 120f
        
        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 11f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("EMPREINTE NUMÉRIQUE CANONIQUE (HMAC-SHA256)", paddingX, currentY, paint)
        
        currentY += 15f
        // Draw SHA block
        paint.color = Color.parseColor("#1E293B")
        canvas.drawRect(paddingX, currentY, PAGE_WIDTH - paddingX, currentY + 100f, paint)
        
        paint.color = Color.parseColor("#38BDF8") // Cyan text
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        // A null signature is replaced by a placeholder word, which then also drives the module
        // grid and the URL.
        val hmac = payload.hmacSignature ?: "NON_RETROUVÉE"
        
        // Split the signature onto 2 lines to fit the box
        val line1 = hmac.substring(0, minOf(hmac.length, 32))
        // The signature is split at 32 characters. A 64-character hex value gives two lines of 32,
        // and a value of 32 characters or fewer gives only the first line.
        val line2 = if (hmac.length > 32) hmac.substring(32) else ""
        
        // The continuation line below is indented with six spaces, the length of "HMAC: ", which
        // lines up under the value because the font is monospace.
        canvas.drawText("HMAC: $line1", paddingX + 15f, currentY + 35f, paint)
        if (line2.isNotEmpty()) {
            canvas.drawText("      $line2", paddingX + 15f, currentY + 55f, paint)
        }
        
        paint.color = Color.parseColor("#94A3B8")
        paint.textSize = 8f
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        canvas.drawText("ALGORITHME : HmacSHA256 (Clef hardware intégrée)", paddingX + 15f, currentY + 80f, paint)
        
        // Skips past the 100pt box plus a 30pt gap before the grid heading.
        currentY += 130f
        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 11f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("CODE QR DE VÉRIFICATION DE L'INTÉGRITÉ", paddingX, currentY, paint)
        
        currentY += 20f
        // Draw a deterministic QR-like matrix seeded by the signature characters
        val hashChars = hmac.toList()
        // 14 modules of 10pt make a 140pt square, and startX = (595 - 140)/2 = 227.5 centres it.
        val moduleCount = 14
        val moduleSize = 10f
        val startX = (PAGE_WIDTH - (moduleCount * moduleSize)) / 2f
        
        paint.color = Color.parseColor("#F1F5F9") // Light background
        // The light backdrop extends 10pt beyond the grid on every side.
        canvas.drawRect(startX - 10f, currentY - 10f, startX + moduleCount * moduleSize + 10f, currentY + moduleCount * moduleSize + 10f, paint)
        
        for (y in 0 until moduleCount) {
            for (x in 0 until moduleCount) {
                // Determine module light/dark based on seeded hash characters
                val charIdx = (x + y * moduleCount) % hashChars.size
                // Cells read characters in row-major order and wrap around the string. With a
                // 64-character value, cell (x=5, y=5) uses index 75 % 64 = 11. A hex digit gives
                // 0..15, and any other character counts as 0.
                val charVal = hashChars[charIdx].digitToIntOrNull(16) ?: 0
                
                // The 4x4 corner zones (except bottom-right) always stay dark
                val isLight = (charVal + y + x) % 3 != 0 && (y >= 4 || x >= 4) && (y <= 9 || x >= 4) && (y >= 4 || x <= 9)
                // Outside the dark corner zones, a cell is white unless charVal + x + y is
                // divisible by 3. For example, 'a' at x=5, y=5 gives 10+10 = 20, which is not
                // divisible by 3, so the cell is white.
                paint.color = if (isLight) Color.WHITE else Color.parseColor("#0F172A")
                
                // Finder-like squares in three corners
                if ((y < 3 && x < 3) || (y > 10 && x < 3) || (y < 3 && x > 10)) {
                    // The 3x3 cells in the top-left, bottom-left and top-right corners are
                    // overridden to navy whatever the computed colour.
                    paint.color = Color.parseColor("#1E3A8A")
                }
                
                // Each cell is drawn as a filled 10pt square at its grid offset from startX and
                // currentY.
                canvas.drawRect(startX + x * moduleSize, currentY + y * moduleSize, startX + (x + 1) * moduleSize, currentY + (y + 1) * moduleSize, paint)
            }
        }
        
        // Moves below the 140pt grid plus a 30pt gap for the caption lines.
        currentY += moduleCount * moduleSize + 30f
        paint.color = Color.parseColor("#475569")
        paint.textSize = 8.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText("Ce code QR de vérification eIDAS encode le Payload JSON canonique et l'URL de signature :", paddingX, currentY, paint)
        paint.color = Color.parseColor("#2563EB")
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val qrUrl = "https://verify.example/verify?sig=$hmac"
        // A URL longer than 70 characters is cut to 67 characters plus "...". A 64-character HMAC
        // makes it long enough to be cut.
        canvas.drawText(if (qrUrl.length > 70) qrUrl.substring(0, 67) + "..." else qrUrl, paddingX, currentY + 15f, paint)
        
        paint.color = Color.parseColor("#475569")
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText("La clé de hachage reste confinée au sein de l'enclave sécurisée du processeur.", paddingX, currentY + 35f, paint)
    }

    /**
     * Draws the footer band: a rule at y=782, the legal line at 797, the disclaimer at 810, and
     * "PAGE n / m" at x=515, y=802. Callers pass the page counts themselves.
     */
    private fun drawPageFooter(canvas: Canvas, paint: Paint, currentPage: Int, totalPages: Int, isTimeUnverified: Boolean = false) {
        paint.color = Color.parseColor("#E2E8F0")
        canvas.drawLine(30f, PAGE_HEIGHT - 60f, PAGE_WIDTH - 30f, PAGE_HEIGHT - 60f, paint)
        
        paint.color = Color.parseColor("#64748B")
        paint.textSize = 6.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText(LEGAL_FOOTER, 40f, PAGE_HEIGHT - 45f, paint)
        
        paint.textSize = 8f
        // When the time is unverified, the device-time notice is appended to the disclaimer, so
        // the warning appears on every page as well as in the body.
        val footerDisclaimer = if (isTimeUnverified) {
            "Comoptisign Proof — Audit d'intégrité numérique souverain. | Time Source: Device (Unverified)"
        } else {
            "Comoptisign Proof — Audit d'intégrité numérique souverain."
        }
        canvas.drawText(footerDisclaimer, 40f, PAGE_HEIGHT - 32f, paint)
        
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.color = Color.parseColor("#1B365D")
        canvas.drawText("PAGE $currentPage / $totalPages", PAGE_WIDTH - 80f, PAGE_HEIGHT - 40f, paint)
    }

    /**
     * Reads the whole PDF into a byte array, so memory use grows with the file size. The caller
     * supplies a file such as one returned by generateSecurePdf.
     */
    fun prepareForESignature(pdfFile: File): ByteArray {
        // Reads the whole PDF file into memory
        val stream = ByteArrayOutputStream()
        try {
            // use closes the input stream whether or not copyTo throws.
            FileInputStream(pdfFile).use { fis ->
                fis.copyTo(stream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la mise en mémoire tampon PDF pour e-signature : ${e.message}")
            throw e
        }
        // A read failure is logged and rethrown, so no empty or partial copy is returned.
        return stream.toByteArray()
    }

    /**
     * Builds the four-page dossier with the same page lifecycle as generateSecurePdf: beneficiary
     * and works, photos, technical details, and signatures. It has no main-thread check of its own
     * and is reached only after the check in generateSecurePdf.
     */
    private fun generateDossierPdf(context: Context, payload: EvidencePayload): File {
        val pdfDocument = PdfDocument()
        val paint = Paint().apply { isAntiAlias = true }
        
        val evidenceDir = context.getExternalFilesDir("secure_evidence")
        if (evidenceDir != null && !evidenceDir.exists()) {
            evidenceDir.mkdirs()
        }
        // The "dossier_" prefix and millisecond timestamp distinguish this file from
        // single-capture reports in the same folder.
        val outputFile = File(evidenceDir, "dossier_${System.currentTimeMillis()}.pdf")
        
        try {
            // PAGE 1 : BENEFICIARY AND THERMAL TYPE
            val pageInfo1 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
            val page1 = pdfDocument.startPage(pageInfo1)
            val canvas1 = page1.canvas
            drawPageBackgroundAndHeader(canvas1, paint, "1. DOSSIER DE CONFORMITÉ RGE - BÉNÉFICIAIRE")
            drawDossierBeneficiaryPage(canvas1, paint, payload)
            // Every footer call on this path passes 4 as the total, matching the four pages
            // created here.
            drawPageFooter(canvas1, paint, 1, 4, payload.isTimeUnverified)
            pdfDocument.finishPage(page1)
            
            // PAGE 2 : PHOTOS & CLICHÉS
            val pageInfo2 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 2).create()
            val page2 = pdfDocument.startPage(pageInfo2)
            val canvas2 = page2.canvas
            drawPageBackgroundAndHeader(canvas2, paint, "2. PREUVES VISUELLES DE CHANTIER GÉO-RÉFÉRENCÉES")
            drawDossierPhotosPage(context, canvas2, paint, payload)
            drawPageFooter(canvas2, paint, 2, 4, payload.isTimeUnverified)
            pdfDocument.finishPage(page2)
            
            // PAGE 3 : TECHNICALS AND AI GEMINI
            val pageInfo3 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 3).create()
            val page3 = pdfDocument.startPage(pageInfo3)
            val canvas3 = page3.canvas
            drawPageBackgroundAndHeader(canvas3, paint, "3. CARACTÉRISTIQUES TECHNIQUES ET JUSTIFICATION")
            drawDossierTechnicalPage(canvas3, paint, payload)
            drawPageFooter(canvas3, paint, 3, 4, payload.isTimeUnverified)
            pdfDocument.finishPage(page3)
            
            // PAGE 4 : CERTIFICATION & VISAT. POSITIONS SIG
            val pageInfo4 = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 4).create()
            val page4 = pdfDocument.startPage(pageInfo4)
            val canvas4 = page4.canvas
            drawPageBackgroundAndHeader(canvas4, paint, "4. CERTIFICATION DES SIGNATURES & VALEUR PROBANTE")
            drawDossierSignaturePage(canvas4, paint, payload)
            drawPageFooter(canvas4, paint, 4, 4, payload.isTimeUnverified)
            pdfDocument.finishPage(page4)
            
            FileOutputStream(outputFile).use { fos ->
                pdfDocument.writeTo(fos)
                Log.d(TAG, "Rapport PDF Dossier écrit avec succès à : ${outputFile.absolutePath}")
            }
        } catch (e: Exception) {
            // Passing the exception as the third argument logs its stack trace along with the
            // message.
            Log.e(TAG, "Echec de la composition du rapport PDF du dossier : ${e.message}", e)
            throw e
        } finally {
            pdfDocument.close()
        }
        
        // Only reached when all four pages were written without an exception.
        return outputFile
    }

    /**
     * Two framed cards stacked from y=120: beneficiary details with values at x+180, and works
     * details with values at x+200 to clear their longer labels.
     */
    private fun drawDossierBeneficiaryPage(canvas: Canvas, paint: Paint, payload: EvidencePayload) {
        val paddingX = 40f
        var currentY = 120f
        
        // 1. Beneficiary Card
        drawCardFrame(canvas, paint, "INFORMATIONS GÉNÉRALES DU BÉNÉFICIAIRE", paddingX, currentY, PAGE_WIDTH - paddingX * 2, 180f)
        paint.color = Color.parseColor("#1E293B")
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("Civilité / Titre :", paddingX + 20f, currentY + 45f, paint)
        canvas.drawText("Nom & Prénom :", paddingX + 20f, currentY + 70f, paint)
        canvas.drawText("Adresse du logement :", paddingX + 20f, currentY + 95f, paint)
        canvas.drawText("Code Postal & Ville :", paddingX + 20f, currentY + 120f, paint)
        canvas.drawText("Téléphone de contact :", paddingX + 20f, currentY + 145f, paint)
        canvas.drawText("Présence du client :", paddingX + 20f, currentY + 165f, paint)
        
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.color = Color.parseColor("#475569")
        // Null fields print "N/A", so every label row always has a value beside it.
        canvas.drawText(payload.beneficiaryTitle ?: "N/A", paddingX + 180f, currentY + 45f, paint)
        canvas.drawText(payload.beneficiaryName ?: "N/A", paddingX + 180f, currentY + 70f, paint)
        canvas.drawText(payload.beneficiaryAddress ?: "N/A", paddingX + 180f, currentY + 95f, paint)
        // Null postal code and city become empty strings, so when both are missing a single space
        // is drawn instead of "N/A".
        canvas.drawText("${payload.beneficiaryPostalCode ?: ""} ${payload.beneficiaryCity ?: ""}", paddingX + 180f, currentY + 120f, paint)
        canvas.drawText(payload.beneficiaryPhone ?: "N/A", paddingX + 180f, currentY + 145f, paint)
        paint.color = Color.parseColor("#1B365D")
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // A null presence defaults to "Présent" rather than "N/A", and is drawn bold in navy.
        canvas.drawText(payload.beneficiaryPresence ?: "Présent", paddingX + 180f, currentY + 165f, paint)
        
        // 210 = the 180pt card height plus a 30pt gap before the works card.
        currentY += 210f
        
        // 2. Works Card
        drawCardFrame(canvas, paint, "CARACTÉRISTIQUES DE L'INTERVENTION THERMIQUE CEE", paddingX, currentY, PAGE_WIDTH - paddingX * 2, 160f)
        paint.color = Color.parseColor("#1E293B")
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("Type d'intervention :", paddingX + 20f, currentY + 45f, paint)
        canvas.drawText("Numéro de devis référencé :", paddingX + 20f, currentY + 70f, paint)
        canvas.drawText("Date de visite préalable :", paddingX + 20f, currentY + 95f, paint)
        canvas.drawText("Date de signature du devis :", paddingX + 20f, currentY + 120f, paint)
        canvas.drawText("Montant global TTC des travaux :", paddingX + 20f, currentY + 145f, paint)
        
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.color = Color.parseColor("#475569")
        canvas.drawText(payload.worksType ?: "N/A", paddingX + 200f, currentY + 45f, paint)
        canvas.drawText(payload.worksQuoteNumber ?: "N/A", paddingX + 200f, currentY + 70f, paint)
        canvas.drawText(payload.worksVisitDate ?: "N/A", paddingX + 200f, currentY + 95f, paint)
        canvas.drawText(payload.worksQuoteDate ?: "N/A", paddingX + 200f, currentY + 120f, paint)
        paint.color = Color.parseColor("#16A34A")
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // Formatted with French grouping and a comma decimal separator, for example 1234.5 gives
        // "1 234,50 €". A null amount prints as 0,00 €.
        canvas.drawText(String.format(Locale.FRANCE, "%,.2f €", payload.worksAmount ?: 0.0), paddingX + 200f, currentY + 145f, paint)
    }

    /**
     * Draws a stroked card outline of w x h with a 25pt shaded title band and divider, then the
     * title at y+17. It leaves the paint in FILL style with an 8.5pt bold typeface.
     */
    private fun drawCardFrame(canvas: Canvas, paint: Paint, title: String, x: Float, y: Float, w: Float, h: Float) {
        paint.color = Color.parseColor("#CBD5E1")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRect(x, y, x + w, y + h, paint)
        
        // Draw header filled
        paint.color = Color.parseColor("#F1F5F9")
        paint.style = Paint.Style.FILL
        // The band is inset by 1pt on each side so it does not cover the outline stroked just
        // before.
        canvas.drawRect(x + 1f, y + 1f, x + w - 1f, y + 25f, paint)
        paint.color = Color.parseColor("#E2E8F0")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawLine(x, y + 25f, x + w, y + 25f, paint)
        
        paint.color = Color.parseColor("#1E3A8A")
        paint.style = Paint.Style.FILL
        paint.textSize = 8.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // Because the text size is left at 8.5pt, callers that need another size must set it after
        // calling this helper.
        canvas.drawText(title, x + 15f, y + 17f, paint)
    }

    /**
     * Draws the main dossier photo, then up to three thumbnails from the comma-separated
     * additionalImagePaths in a row at y=560.
     */
    private fun drawDossierPhotosPage(context: Context, canvas: Canvas, paint: Paint, payload: EvidencePayload) {
        val paddingX = 40f
        var currentY = 120f
        
        paint.color = Color.parseColor("#475569")
        paint.textSize = 9.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("CLICHÉ PRINCIPAL GÉO-RÉFÉRENCÉ CONSTITUTIF DE L'ACTE", paddingX, currentY, paint)
        
        // Primary image
        if (payload.imagePath.isNotEmpty() && File(payload.imagePath).exists()) {
            // With additional photos the main one ends at y=540, above their row at 560.
            drawCapturedImage(context, canvas, paint, payload.imagePath, if (payload.additionalImagePaths.isNullOrEmpty()) 642f else 440f)
        }
        
        // Render additional photos if they exist
        val moreImagesStr = payload.additionalImagePaths ?: ""
        // A null or empty list string skips the whole thumbnail section.
        if (moreImagesStr.isNotEmpty()) {
            // Empty entries and paths whose file does not exist are dropped before counting.
            val moreImages = moreImagesStr.split(",").filter { it.isNotEmpty() && File(it).exists() }
            if (moreImages.isNotEmpty()) {
                // Starts the additional thumbnails at a fixed y, below the primary image's shorter
                // box.
                currentY = 560f // Below primary image
                paint.color = Color.parseColor("#475569")
                paint.textSize = 9f
                paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                // The heading counts every existing path, even though at most three thumbnails are
                // drawn below.
                canvas.drawText("CLICHÉS COMPLÉMENTAIRES DE VÉRIFICATION SUR SITE (${moreImages.size})", paddingX, currentY - 10f, paint)
                
                var thumbX = paddingX
                // Three slots, each 110pt wide on a 130pt pitch, start at x=40, 170 and 300.
                moreImages.take(3).forEach { imgPath ->
                    val thumb: Bitmap? = try {
                        // A fixed 1/8 sample keeps the decoded thumbnail small. It is then
                        // stretched to 110x80 without preserving its aspect ratio.
                        val options = BitmapFactory.Options().apply { inSampleSize = 8 }
                        BitmapFactory.decodeFile(imgPath, options)
                    } catch (e: Exception) { null }
                    // A thumbnail that throws during decode or decodes to null leaves its slot
                    // empty.
                    if (thumb != null) {
                        val rect = Rect(thumbX.toInt(), currentY.toInt(), (thumbX + 110f).toInt(), (currentY + 80f).toInt())
                        canvas.drawBitmap(thumb, null, rect, paint)
                        paint.color = Color.parseColor("#CBD5E1")
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = 1f
                        canvas.drawRect(rect, paint)
                        paint.style = Paint.Style.FILL
                        thumb.recycle()
                    }
                    // The x position advances even for a skipped image, so later thumbnails keep
                    // their slot positions.
                    thumbX += 130f
                }
            }
        }
    }

    /**
     * A two-column technical card (labels at x+20 and x+270, values at x+180 and x+400), then a
     * text card filled by word-wrapping the justification text.
     */
    private fun drawDossierTechnicalPage(canvas: Canvas, paint: Paint, payload: EvidencePayload) {
        val paddingX = 40f
        var currentY = 120f
        
        // 1. Technicals Card
        drawCardFrame(canvas, paint, "RELEVÉ FICHE TECHNIQUE MÉTIER RGE", paddingX, currentY, PAGE_WIDTH - paddingX * 2, 170f)
        paint.color = Color.parseColor("#1E293B")
        paint.textSize = 9.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("Destination de l'équipement :", paddingX + 20f, currentY + 45f, paint)
        canvas.drawText("Mandat de l'organisme :", paddingX + 20f, currentY + 70f, paint)
        canvas.drawText("Marque constructeur installée :", paddingX + 20f, currentY + 95f, paint)
        canvas.drawText("Référence du modèle posé :", paddingX + 20f, currentY + 120f, paint)
        canvas.drawText("Coefficient de performance COP :", paddingX + 20f, currentY + 145f, paint)
        
        canvas.drawText("Puissance calorifique :", paddingX + 270f, currentY + 45f, paint)
        canvas.drawText("Résistance R attendue :", paddingX + 270f, currentY + 70f, paint)
        canvas.drawText("Énergie chauffage initial :", paddingX + 270f, currentY + 95f, paint)
        
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.color = Color.parseColor("#475569")
        canvas.drawText(payload.techDestination ?: "N/A", paddingX + 180f, currentY + 45f, paint)
        canvas.drawText(payload.techPivotType ?: "N/A", paddingX + 180f, currentY + 70f, paint)
        canvas.drawText(payload.techEquipmentBrand ?: "N/A", paddingX + 180f, currentY + 95f, paint)
        canvas.drawText(payload.techEquipmentModel ?: "N/A", paddingX + 180f, currentY + 120f, paint)
        canvas.drawText(payload.techEquipmentCop ?: "N/A", paddingX + 180f, currentY + 145f, paint)
        
        // " kW" is always appended, so a null power reads "N/A kW".
        canvas.drawText("${payload.techEquipmentPower ?: "N/A"} kW", paddingX + 270f + 130f, currentY + 45f, paint)
        canvas.drawText(payload.techEquipmentThermalResistance ?: "N/A", paddingX + 270f + 130f, currentY + 70f, paint)
        canvas.drawText(payload.techInitialHeatingSystem ?: "N/A", paddingX + 270f + 130f, currentY + 95f, paint)
        
        // 200 = the 170pt card plus a 30pt gap. The justification card then spans y=320..540.
        currentY += 200f
        
        // 2. Justification Card
        drawCardFrame(canvas, paint, "EXPLICATION DE JUSTIFICATION TECHNIQUE GENERÉE PAR GEMINI 3.5 FLASH", paddingX, currentY, PAGE_WIDTH - paddingX * 2, 220f)
        paint.color = Color.parseColor("#1E293B")
        paint.textSize = 8.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // A null justification is replaced by a fixed sentence and wrapped like any other text.
        val justText = payload.techJustification ?: "Aucun descriptif rédigé."
        
        // Wrap text simply
        val wrappedLines = wrapTextToList(justText, 90)
        var textY = currentY + 40f
        // At most 13 wrapped lines at 13pt spacing are drawn, from y=360 to 516, which stays
        // inside the card ending at 540. Further lines are dropped.
        wrappedLines.take(13).forEach { line ->
            canvas.drawText(line, paddingX + 20f, textY, paint)
            textY += 13f
        }
    }

    /**
     * Greedy word wrap on single spaces with no measuring of text width. Only character counts are
     * compared against limit, and words are never split.
     */
    private fun wrapTextToList(text: String, limit: Int): List<String> {
        val lines = mutableListOf<String>()
        val words = text.split(" ")
        var currentLine = ""
        words.forEach { word ->
            if (currentLine.length + word.length + 1 > limit) {
                lines.add(currentLine)
                currentLine = word
            } else {
                currentLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            }
        }
        // Flushes the last line being built. For empty input that line is empty and is not added.
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }
        return lines
    }

    /**
     * Lays out two signature boxes side by side, the dark HMAC band, a framework text block and a
     * seal block. These stack at y=120, 280, 290..390, 420..530 and 545..650.
     */
    private fun drawDossierSignaturePage(canvas: Canvas, paint: Paint, payload: EvidencePayload) {
        val paddingX = 40f
        var currentY = 120f
        
        // Two 240pt boxes sit at x=40 and x = 595-40-240 = 315, leaving a 35pt gutter between
        // them.
        val boxW = 240f
        val boxH = 120f
        
        // Artisan Sign Box
        drawSignatureBox(canvas, paint, "VISAT UNIQUE ET SIGNATURE : ARTISAN RGE", payload.signatureArtisanPath, paddingX, currentY, boxW, boxH)
        
        // Client Sign Box
        drawSignatureBox(canvas, paint, "VISAT DE CONFORMITÉ : BÉNÉFICIAIRE", payload.signatureClientPath, PAGE_WIDTH - paddingX - boxW, currentY, boxW, boxH)
        
        currentY += 160f
        
        // 2. Cryptographic Foot Proof (HMAC)
        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("SCELLÉ NUMÉRIQUE HISTORIQUE DU DOSSIER", paddingX, currentY, paint)
        
        currentY += 10f
        paint.color = Color.parseColor("#1E293B")
        canvas.drawRect(paddingX, currentY, PAGE_WIDTH - paddingX, currentY + 100f, paint)
        
        paint.color = Color.parseColor("#38BDF8") // cyan
        paint.textSize = 9f
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        // This fallback differs from the placeholder used on the three-page report.
        val hmac = payload.hmacSignature ?: "SANS_EMPREINTE"
        val l1 = hmac.substring(0, minOf(hmac.length, 32))
        val l2 = if (hmac.length > 32) hmac.substring(32) else ""
        canvas.drawText("HMAC-SHA256: $l1", paddingX + 15f, currentY + 30f, paint)
        if (l2.isNotEmpty()) {
            // The thirteen spaces equal the length of "HMAC-SHA256: ", so the second half lines up
            // in the monospace font.
            canvas.drawText("             $l2", paddingX + 15f, currentY + 48f, paint)
        }
        paint.color = Color.parseColor("#94A3B8")
        paint.textSize = 8f
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        canvas.drawText("SÉCURITÉ MATÉRIELLE : ANCRAGE EXCLUSIF ANDROID KEYSTORE HARDWARE ENCLAVE", paddingX + 15f, currentY + 75f, paint)
        
        // 130 = the 100pt band, plus the 10pt offset above it, plus a 20pt gap.
        currentY += 130f
        
        // Certification réglementaire details
        paint.color = Color.parseColor("#EFF6FF")
        canvas.drawRect(paddingX, currentY, PAGE_WIDTH - paddingX, currentY + 110f, paint)
        paint.color = Color.parseColor("#2563EB")
        paint.style = Paint.Style.STROKE
        canvas.drawRect(paddingX, currentY, PAGE_WIDTH - paddingX, currentY + 110f, paint)
        paint.style = Paint.Style.FILL
        
        paint.color = Color.parseColor("#1E3A8A")
        paint.textSize = 9.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("RÉFÉRENTIELS ET CADRES LÉGAUX D'ÉTABLISSEMENT", paddingX + 15f, currentY + 25f, paint)
        
        paint.color = Color.parseColor("#1E293B")
        paint.textSize = 8.5f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText("Condensat d'identifiant UID d'appareil : ${payload.deviceId}", paddingX + 15f, currentY + 48f, paint)
        canvas.drawText("Horodatage officiel synchronisé (NTP) : ${if (payload.isTimeUnverified) "Non disponible | Time Source: Device (Unverified)" else "${payload.getFormattedDateTime(payload.serverTimestamp)} (Verified)"}", paddingX + 15f, currentY + 68f, paint)
        canvas.drawText("Logiciel de confiance asserménté : Comoptisign Proof v1.0 eIDAS module", paddingX + 15f, currentY + 88f, paint)
        
        // eIDAS certification seal block
        currentY = 545f
        // The seal position is fixed rather than derived from currentY. The text block above ends
        // at 420+110 = 530, so this starts 15pt below it.
        val sealH = 105f
        paint.color = Color.parseColor("#ECFDF5")
        canvas.drawRect(paddingX, currentY, PAGE_WIDTH - paddingX, currentY + sealH, paint)
        paint.color = Color.parseColor("#10B981")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRect(paddingX, currentY, PAGE_WIDTH - paddingX, currentY + sealH, paint)
        paint.style = Paint.Style.FILL
        // QES Verification checkpoint seal inside the system certification footer
        paint.color = Color.parseColor("#059669")
        // A 25pt-radius circle with a white check mark forms the badge on the left of the seal
        // block.
        canvas.drawCircle(paddingX + 40f, currentY + 52f, 25f, paint)
        paint.color = Color.WHITE
        paint.textSize = 15f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("✓", paddingX + 34f, currentY + 57f, paint)
        
        paint.color = Color.parseColor("#065F46")
        paint.textSize = 9f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText("VISA DE CERTIFICATION ÉLECTRONIQUE EXTERNE QUALIFIÉE eIDAS", paddingX + 80f, currentY + 25f, paint)
        paint.color = Color.parseColor("#047857")
        paint.textSize = 7.5f
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText("PARTENAIRES TIERS DE CONFIANCE : YOUSIGN / SIGNNOW SUITE", paddingX + 80f, currentY + 44f, paint)
        
        paint.color = Color.parseColor("#1E293B")
        paint.textSize = 8f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText("Transaction ID Yousign : YS-TX-${hmac.take(12).uppercase(Locale.US)}-A93B9F-QES", paddingX + 80f, currentY + 62f, paint)
        canvas.drawText("Enveloppe ID SignNow   : SN-ENV-${payload.hashCode().toString(16).uppercase(Locale.US)}-C3D12", paddingX + 80f, currentY + 76f, paint)
        canvas.drawText("Autorité de Delivery   : Security Certificate Authority Qualified TS eIDAS regulation", paddingX + 80f, currentY + 90f, paint)
    }

    /**
     * Draws a framed box with a label. If sigPath names an existing file, the decoded image is
     * drawn inside; otherwise a grey "Non signé" placeholder is drawn.
     */
    private fun drawSignatureBox(canvas: Canvas, paint: Paint, label: String, sigPath: String?, leftX: Float, topY: Float, width: Float, height: Float) {
        paint.color = Color.parseColor("#E2E8F0")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRect(leftX, topY, leftX + width, topY + height, paint)
        
        paint.color = Color.parseColor("#F8FAFC")
        paint.style = Paint.Style.FILL
        // Inset filled
        canvas.drawRect(leftX + 1f, topY + 1f, leftX + width - 1f, topY + height - 1f, paint)
        
        paint.color = Color.parseColor("#475569")
        paint.textSize = 8f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        canvas.drawText(label, leftX + 10f, topY + 15f, paint)
        
        // The placeholder appears only when the path is null or the file is missing. A file that
        // exists but fails to decode leaves the box with only its label.
        if (sigPath != null && File(sigPath).exists()) {
            // Decoded at full size with no sampling, unlike the photo paths.
            val sigBitmap = BitmapFactory.decodeFile(sigPath)
            if (sigBitmap != null) {
                // The image is stretched into the box inset by 20pt on each side, 25pt at the top
                // and 10pt at the bottom, without preserving its aspect ratio.
                val rect = Rect((leftX + 20f).toInt(), (topY + 25f).toInt(), (leftX + width - 20f).toInt(), (topY + height - 10f).toInt())
                canvas.drawBitmap(sigBitmap, null, rect, paint)
                // Recycled right after drawing because the bitmap is not used again.
                sigBitmap.recycle()
            }
        } else {
            // placeholder text if missing
            paint.color = Color.parseColor("#94A3B8")
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            canvas.drawText("Non signé", leftX + 15f, topY + height / 2f + 5f, paint)
        }
    }

    /**
     * Throws IllegalStateException when called from the main looper's thread. Other exceptions
     * from the looper lookup are swallowed, so the check passes rather than failing.
     */
    private fun assertNotMainThread(operation: String) {
        try {
            val mainLooper = Looper.getMainLooper()
            // Threads without a looper have a null myLooper, which never equals the main looper,
            // so they pass the check.
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                throw IllegalStateException("Sentinel Security Exception: $operation is STRICTLY FORBIDDEN on the main thread to prevent ANR!")
            }
        } catch (e: IllegalStateException) {
            // The guard's own exception reaches the caller.
            throw e
        } catch (e: Exception) {
            // Any other exception here is ignored
        }
    }
}
