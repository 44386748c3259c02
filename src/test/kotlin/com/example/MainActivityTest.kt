/*
 * Drives MainActivity's evidence register through Compose. Before each test, singletons are reset
 * and two rows, Lyon and Nantes, are inserted into the fresh database, each with a real JPEG, a
 * small PDF file and a CryptoHelper signature. The tests cover the stats and search, the detail
 * view with deletion, clearing all records, and the audit dialog. They also cover full data
 * erasure, the server-time explanation and the toast after a crash relaunch. The scenario is
 * nullable, so tearDown closes only what was launched.
 */
package com.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var lyon: EvidenceEntity
    private lateinit var nantes: EvidenceEntity

    /**
     * The files are written first, so imageSize and pdfPath point at real files that the deletion
     * tests expect to vanish. Signing the record name gives each record its own signature for the
     * detail view to show.
     */
    private fun record(name: String, deviceId: String, suspicious: Boolean, serverTimestamp: Long): EvidenceEntity {
        val jpg = writeJpeg(File(app.filesDir, "$name.jpg"))
        val pdf = File(app.filesDir, "$name.pdf").apply { writeText("%PDF-1.4") }
        val entity = EvidenceEntity(
            imagePath = jpg.path, latitude = 45.0, longitude = 4.0, deviceTimestamp = serverTimestamp,
            serverTimestamp = serverTimestamp, timeDeviationSeconds = if (suspicious) 12 else 1,
            isTimeSuspicious = suspicious, deviceId = deviceId, imageSize = jpg.length(), format = "JPG",
            hmacSignature = CryptoHelper.signBytes(name.toByteArray()), pdfPath = pdf.path
        )
        // The DAO returns the new row id. The copy takes it, so tests can build the "Preuve photo
        // n°" titles from it.
        val id = runBlocking { AppDatabase.getDatabase(app).evidenceDao().insertEvidence(entity) }
        return entity.copy(id = id)
    }

    @Before
    fun setUp() {
        resetAppSingletons()
        // Lyon is on time with a 1 s deviation. Nantes is suspicious with 12 s and comes 500 s
        // later. The stats and detail checks rely on these values.
        lyon = record("lyon", "ATELIER-LYON", suspicious = false, serverTimestamp = 1_700_000_000_000)
        nantes = record("nantes", "CHANTIER-NANTES", suspicious = true, serverTimestamp = 1_700_000_500_000)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    /**
     * Matches substrings, so a title is found even inside longer text.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun registerShowsStatsAndSearchNarrowsTheList() {
        launch()
        waitForText("Preuve photo n°${nantes.id}")

        // With these two records, one node reads 2 and exactly two read 1. Any other bare 2 or 1
        // on screen would break these counts.
        compose.onNodeWithText("2").assertExists()
        compose.onAllNodesWithText("1").assertCountEquals(2)
        compose.onNodeWithText("Preuve photo n°${lyon.id}").assertExists()

        // "nantes" appears in the Nantes device id and file paths but in none of Lyon's fields.
        // Only the Nantes row should remain.
        compose.onNodeWithTag("search_field").performTextInput("nantes")
        compose.waitForIdle()
        compose.onNodeWithText("Preuve photo n°${nantes.id}").assertExists()
        compose.onAllNodesWithText("Preuve photo n°${lyon.id}").assertCountEquals(0)
    }

    @Test
    fun detailsThenDeleteRemovesFilesRowAndAudits() {
        launch()
        waitForText("Preuve photo n°${lyon.id}")

        compose.onNodeWithText("Preuve photo n°${lyon.id}").performClick()
        // The detail view shows the full signature and the 1 s deviation taken from
        // timeDeviationSeconds.
        compose.onNodeWithText(lyon.hmacSignature).assertExists()
        compose.onNodeWithText("Heure vérifiée (écart 1 s)").assertExists()
        compose.onNodeWithText("Supprimer").performClick()

        auditLinesAfter(app, "DELETE_EVIDENCE_MANUAL")
        waitUntil { storedEvidences(app).size == 1 }
        assertEquals(nantes.id, storedEvidences(app).single().id)
        // Both files of the deleted record must be gone. The Nantes files are not checked here.
        assertFalse(File(lyon.imagePath).exists() || File(lyon.pdfPath).exists())
    }

    @Test
    fun clearAllRemovesEveryRecordAndItsFiles() {
        launch()
        waitForText("Preuve photo n°${lyon.id}")

        // Unlike the single delete, the database is read once, right after the CLEAR_ALL_EVIDENCES
        // entry appears. Rows and files must already be gone by the time that entry is written.
        compose.onNodeWithText("Tout effacer").performClick()

        auditLinesAfter(app, "CLEAR_ALL_EVIDENCES")
        assertTrue(storedEvidences(app).isEmpty())
        assertFalse(listOf(lyon, nantes).any { File(it.imagePath).exists() || File(it.pdfPath).exists() })
    }

    @Test
    fun auditDialogShowsTheChainedTrail() {
        // The entry is written and awaited before launch. lines.single() then requires the log to
        // hold exactly this one line.
        AuditLogger.logAction(app, "CAPTURE", "cliché")
        val lines = auditLinesAfter(app, "CAPTURE")
        launch()

        compose.onNodeWithText("Journal d'audit").performClick()

        compose.onNodeWithTag("audit_trail").assertExists()
        // The whole stored line must appear within the dialog's text.
        compose.onNodeWithText(lines.single(), substring = true).assertExists()
    }

    @Test
    fun erasureRemovesRecordsConsentKeyAndAuditLog() {
        ConsentManager.saveConsent(app, camera = true, location = true)
        AuditLogger.logAction(app, "CAPTURE", "cliché")
        auditLinesAfter(app, "CAPTURE")
        // A stray cache file checks that erasure also empties the cache directory.
        File(app.cacheDir, "trace.tmp").writeText("temporaire")
        // Made with the key in place before erasure. A different signature afterwards shows the
        // key was deleted and a new one created.
        val signatureBefore = CryptoHelper.signBytes("clé".toByteArray())
        launch()
        waitForText("Preuve photo n°${lyon.id}")

        compose.onNodeWithText("Confidentialité").performClick()
        // The texts come from string resources, so these checks follow any change in their
        // wording.
        compose.onNodeWithText(app.getString(R.string.privacy_policy_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.legal_disclaimer)).assertExists()
        compose.onNodeWithText("Effacer toutes mes données").performClick()

        // The toast marks the end of erasure, and the checks below run only after it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Toutes vos données ont été effacées." }
        assertTrue(storedEvidences(app).isEmpty())
        assertFalse(File(lyon.imagePath).exists() || File(nantes.pdfPath).exists())
        assertFalse(ConsentManager.hasGivenConsent(app))
        assertFalse(File(app.cacheDir, "trace.tmp").exists())
        // After erasure the trail reads the same as a log with no entries.
        assertEquals("Aucune action enregistrée.", AuditLogger.getAuditTrailContents(app))
        assertNotEquals(signatureBefore, CryptoHelper.signBytes("clé".toByteArray()))
    }

    @Test
    fun serverTimeExplanationOpensAndCloses() {
        launch()

        compose.onNodeWithText("Heure serveur").performClick()
        compose.onNodeWithText("Vérification de l'heure serveur").assertExists()
        compose.onNodeWithText("Compris").performClick()

        compose.onAllNodesWithText("Vérification de l'heure serveur").assertCountEquals(0)
    }

    @Test
    fun relaunchAfterCrashSaysSo() {
        // With crash_triggered set on the launch intent, the activity is expected to show the
        // restart toast at start.
        launch(Intent(app, MainActivity::class.java).putExtra("crash_triggered", true))

        assertEquals("L'application a redémarré après une erreur inattendue.", ShadowToast.getTextOfLatestToast())
    }
}
