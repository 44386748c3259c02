/*
 * Drives the RGE dossier wizard end to end in MainActivity under Robolectric. The test fills every
 * field by a test tag equal to its label and answers two camera requests with solid-colour JPEGs.
 * It then swipes both signature pads and seals the dossier. Afterwards it checks the stored row,
 * its photo and signature files, the generated four-page PDF and the final audit line. Singletons
 * are reset before the test and the scenario is closed after it. takePhoto reads the next started
 * activity from the launched activity's shadow, so it needs that activity to be current.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DossierWizardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every test must assign it, because tearDown closes it unconditionally.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() = scenario.close()

    /** Answers the app's TakePicture request as a camera app would: a JPEG written to the given uri. */
    private fun takePhoto(activity: Activity, color: Int) {
        compose.onNodeWithText("Ajouter une photo").performScrollTo().performClick()
        // Robolectric records the TakePicture launch instead of starting a camera. The recorded
        // intent carries the output uri where the app expects the image.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The JPEG is written before RESULT_OK is delivered. The TakePicture result only reports
        // success, and the image itself is read from the uri.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(jpegBytes(color)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        // Lets Compose handle the result, so the photo counter is updated before the next photo or
        // check.
        compose.waitForIdle()
    }

    @Test
    fun wizardSealsTheDossierFromTheMainScreen() {
        lateinit var activity: MainActivity
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("Dossier RGE").performClick()

        // The amount uses a French decimal comma, which must come out as 1500.5 in worksAmount.
        mapOf(
            "Civilité / Titre" to "Mme", "Nom & Prénom" to "Jeanne Martin", "Adresse du logement" to "3 rue des Lilas",
            "Code Postal" to "69003", "Ville" to "Lyon", "Type d'intervention" to "Pompe à chaleur air/eau",
            "Numéro de devis référencé" to "DEV-2026-041", "Montant global TTC des travaux" to "1500,50",
            "Marque constructeur installée" to "Atlantic", "Référence du modèle posé" to "Alfea Excellia",
            "Justification technique" to "Remplacement d'une chaudière fioul."
        ).forEach { (label, value) -> compose.onNodeWithTag(label).performScrollTo().performTextInput(value) }
        // The first photo is expected to become imagePath and the second additionalImagePaths. The
        // different colours make the two files differ.
        takePhoto(activity, Color.rgb(200, 80, 40))
        takePhoto(activity, Color.rgb(40, 160, 90))
        compose.onNodeWithText("Photos du chantier : 2").assertExists()
        // A left-to-right swipe across the middle of each pad draws one stroke, so both the
        // artisan and the client signature files should exist afterwards.
        listOf("artisan", "client").forEach { who ->
            compose.onNodeWithTag("signature_$who").performScrollTo().performTouchInput { swipe(centerLeft, centerRight) }
        }
        compose.onNodeWithText("Sceller le dossier").performScrollTo().performClick()

        // submitDossier paces its status messages with delays on the screen's (test) clock.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Registre des preuves").fetchSemanticsNodes().isNotEmpty() }
        // Waits for the DOSSIER audit entry. Its lines are kept for the check at the end.
        val lines = auditLinesAfter(app, "DOSSIER")
        val row = storedEvidences(app).single()
        assertTrue(row.isDossier)
        assertEquals("Jeanne Martin", row.beneficiaryName)
        assertEquals("Atlantic", row.techEquipmentBrand)
        assertEquals(1500.5, row.worksAmount!!, 0.0)
        // Sorting by file name assumes names follow capture order: the first file is the main
        // image and the second is the single additional path.
        val photos = File(app.filesDir, "dossier_photos").listFiles()!!.sortedBy { it.name }
        assertEquals(photos[0].path, row.imagePath)
        assertEquals(photos[1].path, row.additionalImagePaths)
        assertTrue(File(row.signatureArtisanPath!!).exists() && File(row.signatureClientPath!!).exists())
        // PDFBox renders page index 1, the second page, at 72 dpi. At that resolution one pixel is
        // one PDF point, so (297, 600) is read in page units counted from the top of the image.
        Loader.loadPDF(File(row.pdfPath)).use { pdf ->
            assertEquals(4, pdf.numberOfPages)
            // Page 2: the main photo ends above the additional photos' row (y 560 to 640), which
            // leaves its middle blank.
            assertEquals(Color.WHITE, PDFRenderer(pdf).renderImageWithDPI(1, 72f).getRGB(297, 600))
        }
        // The audit line gives the beneficiary and the amount back in French format, with a
        // decimal comma and two decimals.
        assertTrue(lines.last().contains("Jeanne Martin (€1500,50)"))
    }
}
