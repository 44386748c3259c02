/*
 * Checks CryptoHelper's signing. signPayload must follow only the signed fields of an
 * EvidencePayload: it ignores id and image path and picks up the dossier fields. toCanonicalJson
 * must stay valid JSON when values hold quotes or backslashes. signBytes must stay stable for one
 * key and change once the key alias is deleted. All tests start from one shared photo payload and
 * vary it with copy.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoHelperTest {
    private val payload = EvidencePayload(
        id = 3, imagePath = "/preuves/a.jpg", latitude = 48.8566, longitude = 2.3522,
        deviceTimestamp = 1_700_000_000_000, serverTimestamp = 1_700_000_001_000, timeDeviationSeconds = 1,
        isTimeSuspicious = false, deviceId = "A1B2C3D4E5F60708", imageSize = 2048, format = "JPG"
    )

    @Test
    fun canonicalSignatureFollowsSignedFieldsOnly() {
        val signature = CryptoHelper.signPayload(payload)

        // id and imagePath stay out of the signed data, so changing both still gives the same
        // signature.
        assertEquals(signature, CryptoHelper.signPayload(payload.copy(id = 99, imagePath = "/ailleurs/b.jpg")))
        assertNotEquals(signature, CryptoHelper.signPayload(payload.copy(latitude = 48.8567)))
        assertNotEquals(signature, CryptoHelper.signPayload(payload.copy(serverTimestamp = 1_700_000_002_000)))

        // Making the payload a dossier brings its extra fields into the signature, so a one-letter
        // change in beneficiaryName changes it too.
        val dossier = payload.copy(isDossier = true, beneficiaryName = "Jeanne Martin", worksAmount = 1500.0)
        assertNotEquals(signature, CryptoHelper.signPayload(dossier))
        assertNotEquals(CryptoHelper.signPayload(dossier), CryptoHelper.signPayload(dossier.copy(beneficiaryName = "Jean Martin")))
    }

    @Test
    fun canonicalJsonKeepsQuotesAndBackslashesInsideTheirFields() {
        val dossier = payload.copy(isDossier = true, beneficiaryName = "Jean \"Jeannot\" Dupont", techEquipmentModel = "PAC\\12")

        // org.json throws here if a quote or backslash was left unescaped. Reading each field back
        // shows its value stayed whole in its own key.
        val json = JSONObject(dossier.toCanonicalJson())

        assertEquals("Jean \"Jeannot\" Dupont", json.getString("beneficiaryName"))
        assertEquals("PAC\\12", json.getString("techEquipmentModel"))
    }

    @Test
    fun deletedKeyIsReplacedByANewOne() {
        val bytes = "scellé".toByteArray()
        val before = CryptoHelper.signBytes(bytes)
        assertEquals(before, CryptoHelper.signBytes(bytes))

        // The next signBytes then has to create a new key. The same bytes sign differently from
        // before, and that new key is reused for the call after.
        CryptoHelper.deleteKeyAlias()

        val after = CryptoHelper.signBytes(bytes)
        assertNotEquals(before, after)
        assertEquals(after, CryptoHelper.signBytes(bytes))
    }
}
