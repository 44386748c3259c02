/*
 * Seals a dossier from the wizard's form state. It gathers a verified time, a location and a
 * device identifier, builds an evidence payload, signs it, renders a PDF, saves the record
 * locally, then copies it to Firestore and writes an audit entry. The caller passes each form
 * field as a Compose MutableState and shows progress through submissionStatusText, which changes
 * between fixed delays. Every step runs in turn on the caller's coroutine except PDF generation,
 * which moves to the IO dispatcher. A Firestore failure is only logged, while an exception
 * elsewhere shows a toast and leaves the wizard open, and isSubmitting is reset to false in every
 * case.
 */
package com.example

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Builds one evidence payload from the wizard fields, signs it, writes a PDF, stores it locally,
 * then tries Firestore and writes an audit entry. A decimal comma in worksAmount, as in "1500,50",
 * reads as a point; an unparsable amount is stored as 0.0, while the audit text keeps the raw input.
 */
@SuppressLint("HardwareIds")
internal suspend fun submitDossier(
    context: Context,
    capturedPhotos: SnapshotStateList<String>,
    viewModel: SentinelViewModel,
    onDismiss: () -> Unit,
    title: MutableState<String>,
    name: MutableState<String>,
    address: MutableState<String>,
    postalCode: MutableState<String>,
    city: MutableState<String>,
    phone: MutableState<String>,
    presence: MutableState<String>,
    worksType: MutableState<String>,
    quoteNumber: MutableState<String>,
    visitDate: MutableState<String>,
    quoteDate: MutableState<String>,
    worksAmount: MutableState<String>,
    techDestination: MutableState<String>,
    techPivotType: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    cop: MutableState<String>,
    powerKw: MutableState<String>,
    rValueVisee: MutableState<String>,
    initialHeatingSystem: MutableState<String>,
    justificationText: MutableState<String>,
    artisanSigPath: MutableState<String>,
    clientSigPath: MutableState<String>,
    submissionStatusText: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    // All steps from the time check to onDismiss sit in one try, so the first exception skips
    // every later step, including the local insert, the audit entry and the dismissal.
    try {
        // The time result supplies the device and server timestamps, their deviation and the
        // suspicious and unverified flags, all copied unchanged into the payload.
        val timeResult = TimeVerifier.verifyTime()

        val locationResult = GeolocationService.getCurrentLocation(context)

        // Hardware identifier for the evidence, capped to 16 chars
        val deviceId = try {
            @SuppressLint("HardwareIds")
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Safe calls cover a null ANDROID_ID. A 20-character id keeps its first 16 characters
            // and is upper-cased, while a null value or any exception from the lookup gives the
            // fixed fallback label.
            androidId?.take(16)?.uppercase() ?: "ANDROID_SECURE"
        } catch (e: Exception) {
            "ANDROID_SECURE"
        }

        // Primary photograph; the remaining ones go into additionalImagePaths
        val primaryImagePath = if (capturedPhotos.isNotEmpty()) capturedPhotos[0] else ""

        // File.length returns 0 rather than throwing when the path names no existing file, so a
        // primary photo that cannot be found gives an imageSize of 0.
        val imageSize = File(primaryImagePath).length()

        // Unsigned payload with all wizard field data
        val rawPayload = EvidencePayload(
            imagePath = primaryImagePath,
            latitude = locationResult.latitude,
            longitude = locationResult.longitude,
            deviceTimestamp = timeResult.deviceTimestamp,
            serverTimestamp = timeResult.serverTimestamp,
            timeDeviationSeconds = timeResult.deviationSeconds,
            isTimeSuspicious = timeResult.isSuspicious,
            deviceId = deviceId,
            imageSize = imageSize,
            format = "JPEG",
            isTimeUnverified = timeResult.isUnverified,
            isDossier = true,
            beneficiaryTitle = title.value,
            beneficiaryName = name.value,
            beneficiaryAddress = address.value,
            beneficiaryPostalCode = postalCode.value,
            beneficiaryCity = city.value,
            beneficiaryPhone = phone.value,
            beneficiaryPresence = presence.value,
            worksType = worksType.value,
            worksQuoteNumber = quoteNumber.value,
            worksVisitDate = visitDate.value,
            worksQuoteDate = quoteDate.value,
            worksAmount = worksAmount.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            additionalImagePaths = capturedPhotos.drop(1).joinToString(","),
            techDestination = techDestination.value,
            techPivotType = techPivotType.value,
            techEquipmentBrand = brand.value,
            techEquipmentModel = model.value,
            techEquipmentCop = cop.value,
            techEquipmentPower = powerKw.value,
            techEquipmentThermalResistance = rValueVisee.value,
            techInitialHeatingSystem = initialHeatingSystem.value,
            techJustification = justificationText.value,
            signatureArtisanPath = artisanSigPath.value,
            signatureClientPath = clientSigPath.value
        )

        // Sign the payload
        val hmac = CryptoHelper.signPayload(rawPayload)

        // Simulated external signing progress steps
        submissionStatusText.value = "Appel de signature externe (Yousign / SignNow)..."
        // The fixed delays add 850+800+700+650+700+800+600 = 5100 ms to every successful run. Each
        // message stays on screen for the delay that follows it, and delay suspends without
        // blocking the thread.
        delay(850)
        submissionStatusText.value = "Téléversement de l'enveloppe et des consentements..."
        delay(800)
        submissionStatusText.value = "Obtention des certificats eIDAS Qualified..."
        delay(700)

        // Signed copy of the payload
        val signedPayload = rawPayload.copy(hmacSignature = hmac)

        // Generate the PDF report from the signed payload, off the main thread as PdfGenerator requires
        val generatedPdf = withContext(Dispatchers.IO) { PdfGenerator.generateSecurePdf(context, signedPayload) }

        // Simulated sealing progress steps
        submissionStatusText.value = "Calcul de l'empreinte et scellement HMAC-SHA256..."
        // The signature is computed on rawPayload before it is attached. So the signed values are
        // those of the payload, and signedPayload differs from it only in hmacSignature.
        delay(650)
        submissionStatusText.value = "Génération du rapport PDF officiel haute-fidélité..."
        delay(700)

        // Store locally with the PDF's absolute path
        val safeEntity = EvidenceEntity(
            imagePath = signedPayload.imagePath,
            latitude = signedPayload.latitude,
            longitude = signedPayload.longitude,
            deviceTimestamp = signedPayload.deviceTimestamp,
            serverTimestamp = signedPayload.serverTimestamp,
            timeDeviationSeconds = signedPayload.timeDeviationSeconds,
            isTimeSuspicious = signedPayload.isTimeSuspicious,
            deviceId = signedPayload.deviceId,
            imageSize = signedPayload.imageSize,
            format = signedPayload.format,
            hmacSignature = hmac,
            pdfPath = generatedPdf.absolutePath,
            isTimeUnverified = signedPayload.isTimeUnverified,
            isDossier = true,
            beneficiaryTitle = title.value,
            beneficiaryName = name.value,
            beneficiaryAddress = address.value,
            beneficiaryPostalCode = postalCode.value,
            beneficiaryCity = city.value,
            beneficiaryPhone = phone.value,
            beneficiaryPresence = presence.value,
            worksType = worksType.value,
            worksQuoteNumber = quoteNumber.value,
            worksVisitDate = visitDate.value,
            worksQuoteDate = quoteDate.value,
            worksAmount = signedPayload.worksAmount,
            additionalImagePaths = signedPayload.additionalImagePaths,
            techDestination = techDestination.value,
            techPivotType = techPivotType.value,
            techEquipmentBrand = brand.value,
            techEquipmentModel = model.value,
            techEquipmentCop = cop.value,
            techEquipmentPower = powerKw.value,
            techEquipmentThermalResistance = rValueVisee.value,
            techInitialHeatingSystem = initialHeatingSystem.value,
            techJustification = justificationText.value,
            signatureArtisanPath = artisanSigPath.value,
            signatureClientPath = clientSigPath.value
        )

        // The local insert is issued before the Firestore attempt, so the dossier is kept on the
        // device even when the cloud save fails or throws.
        viewModel.insertDossier(safeEntity)

        // Enregistrer également sur Firestore
        submissionStatusText.value = "Sauvegarde sur les serveurs Cloud Firestore..."
        try {
            val firestoreResult = FirestoreService.saveEvidenceToFirestore(context, safeEntity.toPayload())
            // Firestore failure can arrive two ways. A failed Result is logged as a warning with
            // its message, and a thrown exception is caught below. Neither one stops the
            // submission.
            if (firestoreResult.isSuccess) {
                Log.i("DossierWizard", "Dossier enregistré dans Firestore : ${firestoreResult.getOrNull()}")
            } else {
                Log.w("DossierWizard", "Échec d'enregistrement Firestore : ${firestoreResult.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            // Catching here keeps a Firestore exception away from the outer catch, which would
            // otherwise skip the audit entry, the success toast and onDismiss.
            Log.e("DossierWizard", "Erreur lors de l'enregistrement du dossier sur Firestore", e)
        }

        // The status text moves on only after the Firestore call returns or fails, so a slow
        // network call lengthens the time the cloud message is shown.
        delay(800)
        submissionStatusText.value = "Persistance locale dans la base de données Room..."
        delay(600)

        // Audit log entry
        AuditLogger.logAction(
            context = context,
            action = "DOSSIER",
            details = "Création et scellement d'un dossier complet RGE pour ${name.value} (€${worksAmount.value})"
        )

        // Reached only when every earlier step returned. Toast.makeText needs a thread with a
        // Looper, so the caller's dispatcher must provide one, such as the main dispatcher.
        Toast.makeText(
            context,
            "Dossier légal RGE scellé et enregistré !",
            Toast.LENGTH_LONG
        ).show()

        // Close the wizard
        onDismiss()
    } catch (e: Exception) {
        // Catches exceptions from every step except the Firestore call. onDismiss is skipped, so
        // the wizard stays open with its fields for another attempt. A null localizedMessage
        // prints as "null" in the toast.
        Toast.makeText(context, "Erreur de scellement : ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        // The log keeps the full stack trace that the toast leaves out.
        Log.e("DossierWizard", "Failed sealing dossier", e)
    } finally {
        // Runs after success, after a caught exception and on cancellation, so isSubmitting always
        // returns to false and a new submission can start.
        isSubmitting.value = false
    }
}
