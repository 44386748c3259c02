package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComplianceManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppSingletons()

    private fun repository() = EvidenceRepository(AppDatabase.getDatabase(context).evidenceDao())

    @Test
    fun sealsPhotoIntoSignedRowThreePagePdfAndAuditTrail() {
        val photo = writeJpeg(File(context.cacheDir, "preuve.jpg"))

        val result = runInBackground {
            ComplianceManager.secureAndGenerateEvidence(context, photo, 45.764, 4.8357, repository())
        }

        assertTrue(result.errorMessage, result.success)
        val row = storedEvidences(context).single()
        assertEquals(45.764, row.latitude, 0.0)
        assertEquals(4.8357, row.longitude, 0.0)
        assertEquals("JPG", row.format)
        assertEquals(photo.length(), row.imageSize)
        assertTrue(row.hmacSignature.matches(Regex("[0-9a-f]{64}")))
        assertEquals(CryptoHelper.signPayload(row.toPayload()), row.hmacSignature)
        assertEquals(3, Loader.loadPDF(File(row.pdfPath)).use { it.numberOfPages })
        val actions = auditLinesAfter(context, "CLOUD_SIM").map { it.substringAfter("ACTION: ").substringBefore(" |") }
        assertEquals(listOf("CAPTURE", "SIGN", "EXPORT", "CLOUD_SIM"), actions)
    }

    @Test
    fun missingPhotoGivesFailureMessageAndStoresNothing() {
        val result = runInBackground {
            ComplianceManager.secureAndGenerateEvidence(context, File(context.cacheDir, "absente.jpg"), 1.0, 2.0, repository())
        }

        assertFalse(result.success)
        assertEquals("Le fichier de l'image capturée n'existe pas.", result.errorMessage)
        assertTrue(storedEvidences(context).isEmpty())
    }

    @Test
    fun reportThatCannotBeWrittenGivesFailureAndStoresNothing() {
        val photo = writeJpeg(File(context.cacheDir, "preuve.jpg"))
        // A plain file where the report folder should be: the PDF cannot be written.
        File(context.getExternalFilesDir(null), "secure_evidence").apply { deleteRecursively(); writeText("") }

        val result = runInBackground {
            ComplianceManager.secureAndGenerateEvidence(context, photo, 45.764, 4.8357, repository())
        }

        assertFalse(result.success)
        assertTrue(storedEvidences(context).isEmpty())
        assertThrows(IOException::class.java) { PdfGenerator.prepareForESignature(File(context.cacheDir, "absent.pdf")) }
    }

    @Test
    fun concurrentFirstCallsShareOneDatabase() {
        val start = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(8)
        val calls = List(8) { pool.submit<AppDatabase> { start.await(); AppDatabase.getDatabase(context) } }
        start.countDown()

        val instances = calls.map { it.get() }
        pool.shutdown()
        instances.forEach { assertSame(instances[0], it) }
    }
}
