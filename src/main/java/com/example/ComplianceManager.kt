package com.example

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Contrôleur de conformité.
 * Orchestre sur le dispatcher IO les étapes de scellement de la preuve :
 * 1. Vérification de l'intégrité horaire (TimeVerifier)
 * 2. Collecte des métadonnées (identifiant d'appareil haché, taille, format)
 * 3. Construction de la preuve
 * 4. Scellement via CryptoHelper (HMAC-SHA256)
 * 5. Génération du rapport PDF
 * 6. Persistance en base locale
 * 7. Synchronisation vers Firestore
 * 8. Simulation d'acheminement vers une signature électronique externe
 */
object ComplianceManager {

    private const val TAG = "ComplianceManager"

    /**
     * Génère un rapport de preuve signé de manière asynchrone.
     * @param context Contexte de l'application.
     * @param imageFile Fichier image de preuve capturé.
     * @param latitude Latitude GPS de la preuve.
     * @param longitude Longitude GPS de la preuve.
     * @param repository Dépôt local pour l'archivage de la preuve.
     * @return Résultat complet de l'orchestration.
     */
    suspend fun secureAndGenerateEvidence(
        context: Context,
        imageFile: File,
        latitude: Double,
        longitude: Double,
        repository: EvidenceRepository
    ): OrchestrationResult = withContext(Dispatchers.IO) {
        // Any exception from steps 1 to 8 becomes a failure result with null payload and pdfFile
        // instead of reaching the caller.
        try {
            // A missing file returns before any time check, signature or audit entry.
            if (!imageFile.exists()) {
                return@withContext OrchestrationResult(
                    success = false,
                    payload = null,
                    pdfFile = null,
                    errorMessage = "Le fichier de l'image capturée n'existe pas."
                )
            }

            Log.d(TAG, "Démarrage de l'orchestration pour le fichier: ${imageFile.name}")

            // 1. Vérification d'intégrité et récupération de l'horodatage réseau via TimeVerifier
            val timeResult: TimeVerifier.TimeVerificationResult = TimeVerifier.verifyTime()
            Log.d(TAG, "Résultat de la vérification horaire. Écart: ${timeResult.deviationSeconds}s. Suspect: ${timeResult.isSuspicious}")

            // Audit Trail de l'anomalie temporelle
            if (timeResult.isUnverified) {
                Log.w(TAG, "[AUDIT TRAIL ALERTE] Échec de la synchronisation horaire externe (API ou sauvegarde inaccessible). Utilisation de l'heure locale : Device (Unverified). Horodatage : ${timeResult.deviceTimestamp}")
            } else if (timeResult.isSuspicious) {
                Log.w(TAG, "[AUDIT TRAIL ANOMALIE] Écart significatif détecté avec l'heure réseau : ${timeResult.deviationSeconds} secondes. Heure de l'appareil potentiellement altérée !")
            } else {
                Log.i(TAG, "[AUDIT TRAIL] Synchronisation de l'heure réseau réussie. Écart inférieur au seuil acceptable (écart : ${timeResult.deviationSeconds}s).")
            }

            // 2. Collecte de l'identifiant haché de l'appareil
            val deviceIdHashed = getHashedDeviceId(context)

            // 3. Construction de l'objet temporaire de la preuve (sans signature)
            val sizeBytes = imageFile.length()
            val extension = imageFile.extension.uppercase()
            // Extension is uppercased, "photo.jpg" gives "JPG"; a file without extension, "photo",
            // is recorded as "JPEG".
            val fileFormat = if (extension.isEmpty()) "JPEG" else extension

            val proof = EvidencePayload(
                imagePath = imageFile.absolutePath,
                latitude = latitude,
                longitude = longitude,
                deviceTimestamp = timeResult.deviceTimestamp,
                serverTimestamp = timeResult.serverTimestamp,
                timeDeviationSeconds = timeResult.deviationSeconds,
                isTimeSuspicious = timeResult.isSuspicious,
                deviceId = deviceIdHashed,
                imageSize = sizeBytes,
                format = fileFormat,
                hmacSignature = null,
                pdfPath = null,
                isTimeUnverified = timeResult.isUnverified
            )

            // 4. Scellement cryptographique de la donnée (Signature électronique HMAC-SHA256)
            val signature = CryptoHelper.signPayload(proof)
            Log.d(TAG, "Signature HMAC-SHA256 générée: $signature")

            // Audit Trail des étapes : Capture de l'image et signature
            AuditLogger.logAction(context, "CAPTURE", "Capture du cliché brut de preuve. Géo-coordonnées : $latitude, $longitude. Taille : $sizeBytes octets, Format : $fileFormat")
            AuditLogger.logAction(context, "SIGN", "Scellement cryptographique HMAC-SHA256 de la preuve sémantique. Signature : $signature")

            // The signature is computed over a payload whose hmacSignature and pdfPath are
            // still null, so the signature never covers itself or the PDF path; it is attached
            // only here, afterwards.
            val signedProof = proof.copy(hmacSignature = signature)

            // 5. Génération du rapport PDF sécurisé
            val pdfFile = PdfGenerator.generateSecurePdf(context, signedProof)

            // Audit Trail de l'export PDF
            AuditLogger.logAction(context, "EXPORT", "Génération et exportation du rapport de preuve eIDAS (Réf : ${pdfFile.name}).")

            // The PDF is generated from signedProof, so it carries the signature but not its own
            // path; pdfPath can only be added once the file exists.
            val finalProof = signedProof.copy(pdfPath = pdfFile.absolutePath)

            // 6. Persistance en base de données locale
            val entity = EvidenceEntity(
                imagePath = finalProof.imagePath,
                latitude = finalProof.latitude,
                longitude = finalProof.longitude,
                deviceTimestamp = finalProof.deviceTimestamp,
                serverTimestamp = finalProof.serverTimestamp,
                timeDeviationSeconds = finalProof.timeDeviationSeconds,
                isTimeSuspicious = finalProof.isTimeSuspicious,
                deviceId = finalProof.deviceId,
                imageSize = finalProof.imageSize,
                format = finalProof.format,
                hmacSignature = signature,
                pdfPath = pdfFile.absolutePath,
                isTimeUnverified = finalProof.isTimeUnverified
            )
            val insertedId = repository.insert(entity)
            Log.d(TAG, "Preuve d'intégrité enregistrée avec succès en BDD locale. ID: $insertedId")

            // 7. Synchronisation vers Firestore ; un échec n'interrompt pas l'orchestration
            try {
                Log.d(TAG, "Démarrage du téléversement vers Firestore...")
                // A failed Result and a thrown exception are both only logged here; the sync
                // outcome never changes success. The id comes from the insert, so the entity must
                // be persisted before this call.
                val firestoreSyncResult = FirestoreService.saveEvidenceToFirestore(context, finalProof.copy(id = insertedId))
                if (firestoreSyncResult.isSuccess) {
                    Log.i(TAG, "Preuve et coordonnées GPS synchronisées avec succès sur Firestore.")
                } else {
                    Log.w(TAG, "Échec de synchronisation Firestore (la preuve reste intègre localement) : ${firestoreSyncResult.exceptionOrNull()?.message}")
                }
            } catch (syncEx: Exception) {
                Log.e(TAG, "Erreur lors du transfert Firestore de secours", syncEx)
            }

            // 8. Simulation de préparation à la signature électronique externe
            val pdfForESign = PdfGenerator.prepareForESignature(pdfFile)
            // prepareForESignature runs after the insert, so if it throws, the outer catch returns
            // success = false even though the entity is already stored locally.
            Log.d(TAG, "Simulation d'acheminement Yousign/SignNow : PDF de ${pdfForESign.size} octets prêt au téléversement.")

            return@withContext OrchestrationResult(
                success = true,
                payload = finalProof.copy(id = insertedId),
                pdfFile = pdfFile
            )

        } catch (e: Exception) {
            Log.e(TAG, "Incident critique durant l'orchestration de conformité: ${e.message}", e)
            // The message uses localizedMessage, which may be null and then appears as "null".
            return@withContext OrchestrationResult(
                success = false,
                payload = null,
                pdfFile = null,
                errorMessage = "Erreur d'orchestration : ${e.localizedMessage}"
            )
        }
    }

    /**
     * Récupère l'identifiant Android de l'appareil et le hache avec SHA-256.
     */
    private fun getHashedDeviceId(context: Context): String {
        // Any failure while reading or hashing yields the constant "ERR_DEVICE_SEC" instead of
        // throwing.
        return try {
            // A null ANDROID_ID falls back to one fixed string, so every such device yields the
            // same hash.
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "default_sentnel"
            
            val digest = MessageDigest.getInstance("SHA-256")
            // SHA-256 gives 32 bytes, which is 64 hex characters; take(16) keeps the first 8
            // bytes, uppercased. Kotlin's toByteArray() encodes as UTF-8.
            val hashBytes = digest.digest(androidId.toByteArray())
            // Retourne les 16 premiers caractères hexadécimaux, en majuscules
            hashBytes.joinToString("") { "%02x".format(it) }.take(16).uppercase()
        } catch (e: Exception) {
            "ERR_DEVICE_SEC"
        }
    }

    /**
     * Résultat renvoyé à l'appelant après orchestration.
     */
    data class OrchestrationResult(
        val success: Boolean,
        val payload: EvidencePayload?,
        val pdfFile: File?,
        val errorMessage: String? = null
    )
}
