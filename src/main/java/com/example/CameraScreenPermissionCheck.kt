package com.example

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Checks Camera and Location (Fine & Coarse) permissions while the Consent Dialog is not shown.
 * Requests the missing permissions; if all are granted, resolves the current location.
 */
fun checkCameraScreenPermissions(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    activity: CameraCaptureActivity,
    showConsentDialog: MutableState<Boolean>,
    cameraPermissionGranted: MutableState<Boolean>,
    locationPermissionGranted: MutableState<Boolean>,
    currentLat: MutableState<Double>,
    currentLng: MutableState<Double>,
    gpsAccuracy: MutableState<Float>,
    isGpsResolved: MutableState<Boolean>
) {
    // Nothing is requested or resolved while the consent dialog is shown, so this must run again
    // after the dialog closes to take effect.
    if (!showConsentDialog.value) {
        val permissionsToRequest = mutableListOf<String>()
        
        if (!cameraPermissionGranted.value) {
            permissionsToRequest.add(Manifest.permission.CAMERA)
        }
        
        // One flag covers both location permissions, so fine and coarse are always requested
        // together.
        if (!locationPermissionGranted.value) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        
        // A launch resolves no location here; the lookup runs only when every permission was
        // already granted.
        if (permissionsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            // All permissions already granted, perform high-accuracy lookup first with a fallback on error
            activity.resolveCurrentHighAccuracyLocation(
                { lat, lng, accuracy ->
                    currentLat.value = lat
                    currentLng.value = lng
                    gpsAccuracy.value = accuracy
                    // The resolved flag is set last, after coordinates and accuracy are written.
                    isGpsResolved.value = true
                },
                {
                    // Fall back to the standard location resolution
                    activity.resolveLocation { lat, lng, accuracy ->
                        currentLat.value = lat
                        currentLng.value = lng
                        gpsAccuracy.value = accuracy
                        isGpsResolved.value = true
                    }
                }
            )
        }
    }
}
