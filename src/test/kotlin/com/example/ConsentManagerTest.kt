/*
 * Checks on Robolectric's application context that saving camera consent without location does not
 * count as given consent, saving both does, and deleting consent clears it again. The steps share
 * one context, so each assertion depends on the state the previous step left.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun consentIsSavedReadBackAndDeleted() {
        // This first check expects no consent to be stored when the test begins.
        assertFalse(ConsentManager.hasGivenConsent(context))

        ConsentManager.saveConsent(context, camera = true, location = false)
        assertFalse(ConsentManager.hasGivenConsent(context))

        ConsentManager.saveConsent(context, camera = true, location = true)
        assertTrue(ConsentManager.hasGivenConsent(context))

        ConsentManager.deleteConsent(context)
        assertFalse(ConsentManager.hasGivenConsent(context))
    }
}
