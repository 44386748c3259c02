/*
 * Checks the order in which GeolocationService.getCurrentLocation picks a position. A fresh GPS
 * fix comes first. A stale fix is used as last known once the wait for a fresh one runs out. A
 * fixed fallback is used when there is no fix or no fine-location permission. Fixes are injected
 * through Robolectric's shadow LocationManager. The waits pass by advancing the main looper's
 * clock while the lookup runs on a background thread.
 */
package com.example

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeolocationServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val locationManager = app.getSystemService(LocationManager::class.java)

    private fun simulateFix(latitude: Double, longitude: Double) {
        // Stamping the fix with the current wall and elapsed-realtime clocks makes it fresh when
        // injected. Advancing the looper clock later ages it.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 4f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Runs the lookup while more than the 30 s that a fresh fix may take passes on the main looper. */
    private fun locateWaitingForFreshFix(): GeolocationService.LocationResult =
        runInBackground(whileRunning = {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        }) { GeolocationService.getCurrentLocation(app) }

    @Test
    fun freshFixComesFirst() {
        grant()
        simulateFix(43.2965, 5.3698)

        val result = runInBackground { GeolocationService.getCurrentLocation(app) }

        // Coordinates and the 4 m accuracy come straight from the injected fix.
        assertEquals(GeolocationService.LocationResult(43.2965, 5.3698, 4f, true, "fused_high_accuracy"), result)
    }

    @Test
    fun staleFixIsUsedAsLastKnownWhenNoFreshOneComes() {
        grant()
        simulateFix(47.2184, -1.5536)
        // Sixty seconds on the looper clock age the fix so it no longer counts as fresh. It is
        // still reported as the last known one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

        val result = locateWaitingForFreshFix()

        assertEquals("fused_last_known", result.provider)
        assertEquals(47.2184, result.latitude, 0.0)
    }

    @Test
    fun noFixOrNoPermissionGivesTheFallback() {
        // The expected fallback has fixed coordinates, accuracy -1, false and provider
        // fallback_default. Both cases must match it exactly.
        val fallback = GeolocationService.LocationResult(48.8955, 2.3168, -1f, false, "fallback_default")
        grant()
        assertEquals(fallback, locateWaitingForFreshFix())

        // Once permission is denied, a fix injected just before must still be ignored.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        simulateFix(45.0, 4.0)
        assertEquals(fallback, runInBackground { GeolocationService.getCurrentLocation(app) })
    }
}
