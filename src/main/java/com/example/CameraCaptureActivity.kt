package com.example

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.example.ui.theme.MyApplicationTheme
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class CameraCaptureActivity : ComponentActivity() {

    private val TAG = "CameraCaptureActivity"
    lateinit var repository: EvidenceRepository
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var previewView: PreviewView? = null

    override fun onPause() {
        super.onPause()
        try {
            // Unbinding on every pause releases the camera while the activity is in the
            // background, and onResume binds it again. A failure is only logged, so pausing still
            // completes.
            cameraProvider?.unbindAll()
            Log.d(TAG, "ProcessCameraProvider successfully unbound onPause() for instant release.")
        } catch (exc: Exception) {
            Log.e(TAG, "Failed to unbind camera onPause()", exc)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinding runs only when both the provider and the preview view have been set; before
        // that, or after onDestroy clears them, resuming does nothing.
        cameraProvider?.let { provider ->
            previewView?.let { view ->
                bindCamera(provider, view, this)
                Log.d(TAG, "ProcessCameraProvider successfully rebound onResume() for instant recovery.")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this point the activity holds neither reference.
        cameraProvider = null
        previewView = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Initialize Room Repository
        val db = AppDatabase.getDatabase(applicationContext)
        // The repository is lateinit, so reading it before this assignment throws.
        repository = EvidenceRepository(db.evidenceDao())

        // Initialize GPS provider
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        setContent {
            MyApplicationTheme {
                CameraScreen()
            }
        }
    }
}
