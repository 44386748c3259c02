package com.example

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.host.ShadowImageCapture
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraCaptureActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppSingletons()

    private fun grantAndFix(accuracy: Float) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.764
                longitude = 4.8357
                this.accuracy = accuracy
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
        )
    }

    private var scenario: ActivityScenario<CameraCaptureActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun launch(): CameraCaptureActivity {
        lateinit var activity: CameraCaptureActivity
        scenario = ActivityScenario.launch(CameraCaptureActivity::class.java).onActivity { activity = it }
        return activity
    }

    private fun acceptConsent() {
        compose.onNodeWithText("Consentement RGPD").assertExists()
        compose.onNodeWithTag("camera_consent_checkbox").performClick()
        compose.onNodeWithTag("location_consent_checkbox").performClick()
        compose.onNodeWithText("Accepter").performClick()
    }

    @Test
    fun consentThenShutterSealsTheSuppliedPictureWithTheFix() {
        grantAndFix(accuracy = 6f)
        ShadowImageCapture.picture = writeJpeg(File(app.cacheDir, "sujet.jpg"))
        val activity = launch()

        acceptConsent()
        assertTrue(ConsentManager.hasGivenConsent(app))
        compose.onNodeWithText("GPS VERROUILLÉ (6.0m) : 45.7640 , 4.8357").assertExists()

        compose.onNodeWithTag("capture_shutter_button").performClick()
        waitUntil { activity.isFinishing }

        val row = storedEvidences(app).single()
        assertEquals(45.764, row.latitude, 0.0)
        assertEquals(4.8357, row.longitude, 0.0)
        assertTrue(File(row.pdfPath).exists())
    }

    @Test
    fun fixWorseThanTwentyMetresShowsTheWarning() {
        grantAndFix(accuracy = 35f)
        launch()

        acceptConsent()

        compose.onNodeWithText("Signal GPS faible : 35.0m").assertExists()
        compose.onNodeWithText("Précision GPS insuffisante (> 20 m) : placez-vous à découvert avant de capturer.").assertExists()
    }

    @Test
    fun decliningConsentClosesTheScreen() {
        val activity = launch()

        compose.onNodeWithText("Refuser").performClick()

        assertTrue(activity.isFinishing)
        assertFalse(ConsentManager.hasGivenConsent(app))
    }
}
