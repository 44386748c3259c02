/*
 * Checks FirestoreService in its two modes. With no FirebaseApp initialised, a save is only
 * simulated and logged as CLOUD_SIM. Once an app exists, photos and dossiers are written to
 * separate collections under ids built from device and signature, and logged as CLOUD_SYNC. Each
 * test first resets the service's private fields and the Firebase instances, so the mode follows
 * only from what the test itself sets up.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The 64-character signature starts with a distinctive 16-character prefix that the expected
     * document id reuses. beneficiaryName is set although this payload is no dossier.
     */
    private val photo = EvidencePayload(
        id = 7, imagePath = "/p.jpg", latitude = 45.764, longitude = 4.8357, deviceTimestamp = 1, serverTimestamp = 2,
        timeDeviationSeconds = 0, isTimeSuspicious = false, deviceId = "DEV1", imageSize = 10, format = "JPG",
        hmacSignature = "0123456789abcdef" + "f".repeat(48), beneficiaryName = "hors dossier"
    )

    @Before
    fun setUp() = resetAppSingletons()

    @Test
    fun withoutFirebaseTheSyncIsSimulated() {
        val result = runInBackground { FirestoreService.saveEvidenceToFirestore(context, photo) }

        // A simulated save answers with a fixed id built from the payload id, 7 here.
        assertEquals("MOCK_DOC_ID_FOR_7", result.getOrThrow())
        assertFalse(FirestoreService.isConnectedReal())
        assertEquals("Acme Sandbox", FirestoreService.getProjectIdentifier())
        auditLinesAfter(context, "CLOUD_SIM")
    }

    @Test
    fun withFirebaseEachKindGoesToItsCollection() {
        val options = FirebaseOptions.Builder().setProjectId("rge-demo").setApplicationId("1:100:android:abc").setApiKey("cle-de-test").build()
        FirebaseApp.initializeApp(context, options)
        // Same device but a different signature prefix, and isDossier set, so the document gets
        // its own id and belongs in the dossier collection.
        val dossier = photo.copy(id = 8, isDossier = true, hmacSignature = "fedcba9876543210" + "0".repeat(48), techEquipmentBrand = "Atlantic")

        val photoId = runInBackground { FirestoreService.saveEvidenceToFirestore(context, photo) }.getOrThrow()
        val dossierId = runInBackground { FirestoreService.saveEvidenceToFirestore(context, dossier) }.getOrThrow()

        assertTrue(FirestoreService.isConnectedReal())
        assertEquals("rge-demo", FirestoreService.getProjectIdentifier())
        val store = FirebaseFirestore.getInstance(FirebaseApp.getInstance())
        // The in-memory store completes get() at once, so result can be read without waiting.
        val photoDoc = store.collection("preuves").document(photoId).get().result.data!!
        val dossierDoc = store.collection("rge_dossiers_preuves").document(dossierId).get().result.data!!
        // The id is PREUVE_, then the device id, an underscore, and the first 16 characters of the
        // signature.
        assertEquals("PREUVE_DEV1_0123456789abcdef", photoId)
        assertEquals(45.764, photoDoc["latitude"])
        // Fields that belong to dossiers are left out of photo documents even when the payload has
        // them.
        assertFalse(photoDoc.containsKey("beneficiaryName"))
        assertEquals("hors dossier", dossierDoc["beneficiaryName"])
        assertEquals("Atlantic", dossierDoc["techEquipmentBrand"])
        auditLinesAfter(context, "CLOUD_SYNC")
    }
}
