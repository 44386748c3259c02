package com.example

import android.content.Context

import java.io.File

/**
 * Secures the saved photo as evidence and reports the outcome to [onComplete].
 */
suspend fun secureImageAndReport(
    context: Context,
    photoFile: File,
    latitude: Double,
    longitude: Double,
    activity: CameraCaptureActivity,
    onComplete: (Boolean, String) -> Unit
) {
    val result = ComplianceManager.secureAndGenerateEvidence(
        context,
        photoFile,
        latitude,
        longitude,
        activity.repository
    )
    // The flag passes through unchanged; the text falls back to "Succès" whenever errorMessage is
    // null.
    onComplete(result.success, result.errorMessage ?: "Succès")
}
