/*
 * Resolves the device's current position as a LocationResult by trying a fresh high-accuracy fix
 * from the fused location client, then the client's last known position, and finally a fixed
 * fallback constant. getCurrentLocation wraps each callback-based Task in
 * suspendCancellableCoroutine, so the two lookups run one after the other inside a single suspend
 * call. Failures in either lookup resume with null instead of throwing, so control falls through
 * to the next source, and only coroutine cancellation escapes the call.
 */
package com.example

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

object GeolocationService {
    private const val TAG = "GeolocationService"

    // Default location returned when no position can be resolved
    private val FALLBACK_LOCATION = LocationResult(48.8955, 2.3168, -1f, false, "fallback_default")

    /**
     * isResolved is true only on the two fused-client paths, and provider records which path
     * produced the result.
     */
    data class LocationResult(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float,
        val isResolved: Boolean,
        val provider: String = "unknown"
    )

    /**
     * The lint suppression relies on the explicit check below, where holding either fine or coarse
     * permission is enough to proceed.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(context: Context): LocationResult {
        val hasFinePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarsePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // With neither permission granted, the fused client is never created and the fallback
        // returns at once.
        if (!hasFinePerm && !hasCoarsePerm) {
            Log.w(TAG, "Permissions de localisation non accordées. Utilisation du fallback.")
            return FALLBACK_LOCATION
        }

        return try {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

            val location = suspendCancellableCoroutine<Location?> { continuation ->
                try {
                    // This token lets the pending request be cancelled when the awaiting coroutine
                    // is cancelled, through invokeOnCancellation below.
                    val cancellationTokenSource = CancellationTokenSource()
                    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.token)
                        .addOnSuccessListener { loc ->
                            if (continuation.isActive) continuation.resume(loc)
                        }
                        .addOnFailureListener { e ->
                            Log.w(TAG, "Échec de getCurrentLocation, bascule sur la dernière position connue", e)
                            // A failed request resumes with null instead of an exception, which
                            // sends control to the lastLocation lookup; the isActive check avoids
                            // resuming a continuation that was already cancelled or resumed.
                            if (continuation.isActive) continuation.resume(null)
                        }
                    continuation.invokeOnCancellation {
                        cancellationTokenSource.cancel()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception dans getCurrentLocation callback", e)
                    // An exception while registering the request is treated like a failed lookup.
                    if (continuation.isActive) continuation.resume(null)
                }
            }

            // A successful request that yields no fix also delivers null and takes the else
            // branch.
            if (location != null) {
                Log.d(TAG, "Position haute précision résolue: ${location.latitude}, ${location.longitude} (précision: ${location.accuracy}m)")
                LocationResult(location.latitude, location.longitude, location.accuracy, true, "fused_high_accuracy")
            } else {
                // No cancellation handler is registered here, so a cancelled caller stops waiting
                // while the lastLocation task is left to finish.
                val lastKnown = suspendCancellableCoroutine<Location?> { continuation ->
                    try {
                        fusedLocationClient.lastLocation
                            .addOnSuccessListener { loc ->
                                if (continuation.isActive) continuation.resume(loc)
                            }
                            .addOnFailureListener {
                                if (continuation.isActive) continuation.resume(null)
                            }
                    } catch (e: Exception) {
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
                if (lastKnown != null) {
                    Log.d(TAG, "Position de secours lastLocation résolue: ${lastKnown.latitude}, ${lastKnown.longitude}")
                    // A last known position may be older than a fresh fix, yet it is still
                    // reported as resolved and told apart only by its provider string.
                    LocationResult(lastKnown.latitude, lastKnown.longitude, lastKnown.accuracy, true, "fused_last_known")
                } else {
                    Log.w(TAG, "Aucune position résolue par fusedLocationClient. Utilisation du fallback.")
                    FALLBACK_LOCATION
                }
            }
        } catch (e: CancellationException) {
            // Cancellation of the calling coroutine propagates.
            throw e
        } catch (e: Exception) {
            // Any other exception from client setup or the lookups yields the fallback instead of
            // propagating.
            Log.e(TAG, "Erreur critique de géolocalisation", e)
            FALLBACK_LOCATION
        }
    }
}
