package com.example

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

class CameraCaptureActivity : ComponentActivity() {
    private val TAG = "CameraCaptureActivity"

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var cameraProvider: ProcessCameraProvider? = null

    private var imageCapture: ImageCapture? = null

    private fun setupCamera(context: android.content.Context, previewView: PreviewView, lifecycleOwner: androidx.lifecycle.LifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor because CameraX binding must happen on the main
        // thread.
        cameraProviderFuture.addListener({
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                bindCamera(provider, previewView, lifecycleOwner)
            } catch (exc: Exception) {
                Log.e(TAG, "Échec d'obtention de ProcessCameraProvider", exc)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun bindCamera(provider: ProcessCameraProvider, previewView: PreviewView, lifecycleOwner: androidx.lifecycle.LifecycleOwner) {
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        // This is replaced on every bind. Until the first bind completes, triggerImageCapture
        // reports an uninitialised engine.
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            // Clears any earlier binding so that calling setupCamera again does not bind the use
            // cases twice.
            provider.unbindAll()
            provider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture
            )
        } catch (exc: Exception) {
            Log.e(TAG, "Échec d'accrochage de la preview cameraX", exc)
        }
    }

    /**
     * The callback is invoked exactly once: a real fix, or the fixed coordinates with accuracy -1,
     * which a real reading never reports.
     */
    private fun resolveLocation(onLocationResolved: (Double, Double, Float) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onLocationResolved(48.8955, 2.3168, -1f)
            return
        }

        // The last location can be null or stale.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                onLocationResolved(location.latitude, location.longitude, location.accuracy)
            } else {
                onLocationResolved(48.8955, 2.3168, -1f)
            }
        }.addOnFailureListener {
            onLocationResolved(48.8955, 2.3168, -1f)
        }
    }

    /**
     * The lint warning is suppressed because the permission check below returns before any
     * location call.
     */
    @SuppressLint("MissingPermission")
    private fun resolveCurrentHighAccuracyLocation(
        onLocationResolved: (Double, Double, Float) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        // Without the permission this reports the fixed coordinates with accuracy -1 instead of
        // calling onFailure.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onLocationResolved(48.8955, 2.3168, -1f)
            return
        }

        val cancellationTokenSource = CancellationTokenSource()
        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        ).addOnSuccessListener { location ->
            if (location != null) {
                onLocationResolved(location.latitude, location.longitude, location.accuracy)
            } else {
                // A null current fix falls back to the last known location, which falls back to
                // the fixed coordinates, so success always reports a position.
                resolveLocation(onLocationResolved)
            }
        }.addOnFailureListener { exception ->
            onFailure(exception)
        }
    }

    private fun triggerImageCapture(
        context: android.content.Context,
        gpsLat: Double,
        gpsLng: Double,
        onResult: (Boolean, String) -> Unit
    ) {
        val capture = imageCapture ?: run {
            onResult(false, "Moteur de capture non initialisé.")
            return
        }

        val outputDirectory = context.cacheDir
        val photoFile = try {
            // Each capture gets a uniquely named file in the cache. Nothing here deletes it, so
            // the saved-image block takes ownership.
            File.createTempFile("evidence_", ".jpg", outputDirectory)
        } catch (e: IOException) {
            onResult(false, "Impossible de localiser le cache temporaire.")
            return
        }

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        capture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // Further work runs in lifecycleScope, so it is cancelled if the activity is
                    // destroyed.
                    lifecycleScope.launch(
                        block = triggerImageCaptureOnImageSavedBlock(
                            context,
                            photoFile,
                            gpsLat,
                            gpsLng,
                            this@CameraCaptureActivity,
                            onResult
                        )
                    )
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Erreur CameraX: ${exception.message}", exception)
                    onResult(false, "Défaillance de l'objectif de prise: ${exception.localizedMessage}")
                }
            }
        )
    }

}
