package com.example

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.theme.polishBrandBlue

class CameraCaptureActivity : ComponentActivity() {

    /**
     * Applies a permission request result to the shared state, then starts location resolution or
     * closes the screen.
     */
    private fun onPermissionsResult(
        context: Context,
        cameraPermissionGranted: MutableState<Boolean>,
        locationPermissionGranted: MutableState<Boolean>,
        currentLat: MutableState<Double>,
        currentLng: MutableState<Double>,
        gpsAccuracy: MutableState<Float>,
        isGpsResolved: MutableState<Boolean>,
        permissions: Map<String, Boolean>
    ) {
        // A key missing from the result map keeps the previous value instead of resetting it to
        // false.
        cameraPermissionGranted.value = permissions[Manifest.permission.CAMERA] ?: cameraPermissionGranted.value
        // Fine location (or the previous state when absent) wins; otherwise fall back to coarse location.
        locationPermissionGranted.value = (permissions[Manifest.permission.ACCESS_FINE_LOCATION]
            ?: locationPermissionGranted.value)
            || (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false)

        // The coordinates and accuracy are written before isGpsResolved, so anything watching that
        // flag reads filled-in values.
        val onLocationResolved: (Double, Double, Float) -> Unit = { lat, lng, acc ->
            currentLat.value = lat
            currentLng.value = lng
            gpsAccuracy.value = acc
            isGpsResolved.value = true
        }

        if (cameraPermissionGranted.value) {
            // Tries a high-accuracy fix first; on any failure it falls back to resolveLocation
            // with the same callback.
            resolveCurrentHighAccuracyLocation(
                onLocationResolved = onLocationResolved,
                onFailure = { _ ->
                    resolveLocation(onLocationResolved)
                }
            )
        } else {
            Toast.makeText(context, "L'autorisation de l'appareil photo est requise pour Brightfield Capture.", Toast.LENGTH_LONG).show()
            // The activity cannot continue without the camera, so it closes after the toast.
            finish()
        }
    }

    @Composable
    private fun AcceptConsentButton(
        context: Context,
        consentCamera: MutableState<Boolean>,
        consentLocation: MutableState<Boolean>,
        showConsentDialog: MutableState<Boolean>
    ) {
        Button(
            onClick = {
                if (consentCamera.value && consentLocation.value) {
                    // Consent is saved before the dialog is hidden.
                    ConsentManager.saveConsent(context, true, true)
                    showConsentDialog.value = false
                } else {
                    Toast.makeText(context, "Vous devez accepter l'ensemble des conditions pour continuer.", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.testTag("accept_consent_button"),
            enabled = consentCamera.value && consentLocation.value,
            colors = ButtonDefaults.buttonColors(containerColor = polishBrandBlue)
        ) {
        }
    }

    @Composable
    private fun DeclineConsentButton(context: Context) {
        TextButton(
            onClick = {
                Toast.makeText(context, "L'application ne peut pas fonctionner sans votre consentement explicite.", Toast.LENGTH_LONG).show()
                finish()
            },
            modifier = Modifier.testTag("decline_consent_button")
        ) {
        }
    }

    private fun consentRequiredToast(context: Context) {
        Toast.makeText(context, "Le consentement est obligatoire pour sceller des preuves.", Toast.LENGTH_LONG).show()
        // Closes the activity whenever this toast is shown.
        finish()
    }
}
