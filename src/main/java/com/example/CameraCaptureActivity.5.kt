package com.example

import android.Manifest
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import com.example.ui.theme.alertRed
import com.example.ui.theme.polishEmerald
import java.util.Locale

class CameraCaptureActivity : ComponentActivity() {

    private val TAG = "CameraCaptureActivity"

    // CameraX preview view
    private var previewView: PreviewView? = null

    // Consent checkbox handlers
    private fun onConsentCameraToggle(consentCameraState: androidx.compose.runtime.MutableState<Boolean>) {
        // Toggle flips the stored value, while the change handlers below copy the value the
        // checkbox reports.
        setConsentCamera(consentCameraState, !isConsentCamera(consentCameraState))
    }

    private fun onConsentCameraChange(consentCameraState: androidx.compose.runtime.MutableState<Boolean>, checked: Boolean) {
        setConsentCamera(consentCameraState, checked)
    }

    private fun onConsentLocationToggle(consentLocationState: androidx.compose.runtime.MutableState<Boolean>) {
        setConsentLocation(consentLocationState, !isConsentLocation(consentLocationState))
    }

    private fun onConsentLocationChange(consentLocationState: androidx.compose.runtime.MutableState<Boolean>, checked: Boolean) {
        setConsentLocation(consentLocationState, checked)
    }

    private fun createPreview(lifecycleOwner: LifecycleOwner, ctx: Context): PreviewView {
        val view = PreviewView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Keep a reference to the view built for the composable. Each call to createPreview
        // replaces the previous one.
        previewView = view
        
        // Initialize CameraX
        setupCamera(ctx, view, lifecycleOwner)
        return view
    }

    private fun requestPermissions(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
        // Camera, fine location and coarse location are requested together. The launcher's result
        // maps each permission to its own grant.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    private fun onCloseClick() {
        finish()
    }


    @Composable
    private fun ColumnScope.gpsStatusRow(
        isGpsResolvedState: androidx.compose.runtime.MutableState<Boolean>,
        gpsAccuracyState: androidx.compose.runtime.MutableState<Float>,
        currentLatState: androidx.compose.runtime.MutableState<Double>,
        currentLngState: androidx.compose.runtime.MutableState<Double>
    ) {
        // GPS Status Hub
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Accuracy counts as poor only for a resolved fix whose radius is above 20 m; exactly
            // 20 m counts as good. An unresolved fix is never poor, so the red "acquiring" state
            // takes precedence over amber.
            val isAccuracyPoor = isGpsResolved(isGpsResolvedState) && getGpsAccuracy(gpsAccuracyState) > 20f
            
            Icon(
                imageVector = if (isGpsResolved(isGpsResolvedState)) Icons.Default.GpsFixed else Icons.Default.GpsNotFixed,
                contentDescription = "GPS Status",
                modifier = Modifier.size(16.dp),
                tint = when {
                    !isGpsResolved(isGpsResolvedState) -> com.example.ui.theme.alertRed
                    isAccuracyPoor -> Color(0xFFFBBF24) // Amber warning for low accuracy
                    else -> polishEmerald
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = when {
                    !isGpsResolved(isGpsResolvedState) -> "ACQUISITION GPS EN COURS..."
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    // For example, an accuracy of 23.46 shows as "23.5m", and a latitude of
                    // 48.858370 shows as "48.8584".
                    isAccuracyPoor -> "Signal GPS faible : ${String.format(Locale.US, "%.1fm", getGpsAccuracy(gpsAccuracyState))}"
                    else -> "GPS VERROUILLÉ (${String.format(Locale.US, "%.1fm", getGpsAccuracy(gpsAccuracyState))}) : ${String.format(Locale.US, "%.4f", getCurrentLat(currentLatState))} , ${String.format(Locale.US, "%.4f", getCurrentLng(currentLngState))}"
                },
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }


    /**
     * Capture first asks for a fresh high-accuracy fix. If that request fails, the photo is still
     * taken with whatever the cached latitude and longitude states hold, so a location error never
     * blocks the capture.
     */
    private fun onCaptureClick(
        cameraPermissionGrantedState: androidx.compose.runtime.MutableState<Boolean>,
        isProcessingState: androidx.compose.runtime.MutableState<Boolean>,
        infoMessageState: androidx.compose.runtime.MutableState<String>,
        context: Context,
        currentLatState: androidx.compose.runtime.MutableState<Double>,
        currentLngState: androidx.compose.runtime.MutableState<Double>,
        gpsAccuracyState: androidx.compose.runtime.MutableState<Float>,
        isGpsResolvedState: androidx.compose.runtime.MutableState<Boolean>
    ) {
        // Without camera permission the click does nothing: no message is shown and the busy flag
        // is left unchanged.
        if (!isCameraPermissionGranted(cameraPermissionGrantedState)) {
            return
        }
        
        // The busy flag is raised before the asynchronous location request. It is cleared again
        // only when the capture fails, because a successful capture closes the activity instead.
        setProcessing(isProcessingState, true)
        setInfoMessage(infoMessageState, "Attribution GPS de haute précision...")
        
        // 1. Resolve the location at the moment of capture
        resolveCurrentHighAccuracyLocation(
            onLocationResolved = { freshLat, freshLng, accuracy ->
                // Update UI cache states
                setCurrentLat(currentLatState, freshLat)
                setCurrentLng(currentLngState, freshLng)
                setGpsAccuracy(gpsAccuracyState, accuracy)
                setGpsResolved(isGpsResolvedState, true)
                
                setInfoMessage(infoMessageState, "Capture de l'image en cours...")
                
                // 2. Trigger actual image capture using resolved coordinates
                triggerImageCapture(
                    context = context,
                    latitude = freshLat,
                    longitude = freshLng
                ) { success, msg ->
                    if (success) {
                        Toast.makeText(context, "Preuve enregistrée avec succès !", Toast.LENGTH_SHORT).show()
                        // Close the capture screen once the image is saved.
                        finish()
                    } else {
                        Toast.makeText(context, "Échec : $msg", Toast.LENGTH_LONG).show()
                        // Clear the busy flag so the user can retry. The fresh coordinates stay
                        // cached for a later fallback.
                        setProcessing(isProcessingState, false)
                    }
                }
            },
            onFailure = { err ->
                Log.w(TAG, "Échec de géolocalisation haute précision à l'instant du shutter: ${err.message}. Secours sur les valeurs en cache.")
                setInfoMessage(infoMessageState, "Capture de l'image (Précision de secours)...")
                
                // Fallback: Trigger actual image capture using cached values
                val lat = getCurrentLat(currentLatState)
                val lng = getCurrentLng(currentLngState)
                
                triggerImageCapture(
                    context = context,
                    latitude = lat,
                    longitude = lng
                ) { success, msg ->
                    if (success) {
                        Toast.makeText(context, "Preuve enregistrée !", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(context, "Échec : $msg", Toast.LENGTH_LONG).show()
                        // Clear the busy flag so the user can retry after a failure on the
                        // fallback path.
                        setProcessing(isProcessingState, false)
                    }
                }
            }
        )
    }


}
