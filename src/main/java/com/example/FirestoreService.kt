/*
 * Sets up a Firestore client once and writes evidence records to it, or reports a simulated
 * success when no Firebase app can be created. initialize fills the shared state (firestore,
 * configuredProjectId, isInitialized) on its first call, and every later call returns that cached
 * outcome. saveEvidenceToFirestore calls initialize, flattens the payload into a map, and either
 * turns the Firestore task callbacks into a coroutine Result or returns a mock ID. Both paths
 * record an AuditLogger entry. isConnectedReal and getProjectIdentifier only read what initialize
 * stored, so their answers depend on it having run.
 */
package com.example

import android.content.Context
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.firestore.FirebaseFirestore

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object FirestoreService {
    private const val TAG = "FirestoreService"
    
    private var firestore: FirebaseFirestore? = null
    private var configuredProjectId: String? = null
    /**
     * Set to true after success and after failure alike, so setup is attempted once per process
     * and a failed attempt is never retried.
     */
    private var isInitialized = false

    fun initialize(context: Context): Boolean {
        // Later calls return true only if an earlier call assigned a client; after a failed first
        // call this stays false.
        if (isInitialized) return firestore != null

        // 1. Identifiants Firebase (valeurs de substitution tant qu'aucune clé n'est configurée)
        val envProjectId = "YOUR_FIREBASE_PROJECT_ID"
        val envApiKey = "YOUR_FIREBASE_API_KEY"
        val envAppId = "YOUR_FIREBASE_APP_ID"

        // True only when the project ID and API key are both non-empty and differ from the literal
        // strings they are compared with. The app ID is not checked here; an empty one is replaced
        // in the builder.
        val hasEnvSecrets = envProjectId.isNotEmpty() && envProjectId != "YOUR_FIREBASE_PROJECT_ID" &&
                            envApiKey.isNotEmpty() && envApiKey != "YOUR_FIREBASE_API_KEY"

        try {
            if (hasEnvSecrets) {
                // Initialisation dynamique programmatique avec les clés configurées
                val options = FirebaseOptions.Builder()
                    .setProjectId(envProjectId)
                    .setApiKey(envApiKey)
                    .setApplicationId(envAppId.ifEmpty { "YOUR_FIREBASE_FALLBACK_APP_ID" })
                    .build()

                // getInstance returns the default app if one already exists, and the options built
                // above are then not applied. Otherwise it throws, and the default app is created
                // from those options.
                val app = try {
                    FirebaseApp.getInstance()
                } catch (e: Exception) {
                    FirebaseApp.initializeApp(context, options)
                }
                firestore = FirebaseFirestore.getInstance(app)
            } else {
                // Tentative d'initialisation automatique si un google-services.json
                // a été configuré dans le dossier du module.
                val app = try {
                    FirebaseApp.getInstance()
                } catch (e: Exception) {
                    FirebaseApp.initializeApp(context)
                }
                // initializeApp(context) can return null when no default options are found. The !!
                // then throws, and the outer catch switches to demonstration mode.
                firestore = FirebaseFirestore.getInstance(app!!)
            }

            // Extraction de l'ID du projet cible
            configuredProjectId = firestore?.app?.options?.projectId
            isInitialized = true
            Log.i(TAG, "[CONNEXION FIRESTORE] Client Firebase initialisé avec succès. Projet cible : $configuredProjectId")
            return true
        } catch (e: Exception) {
            // 2. Pas d'Initialisation Firebase si aucune clé ou google-services.json n'est actif
            Log.w(TAG, "[CONNEXION FIRESTORE] Aucun identifiant Firebase configuré ni google-services.json valide actif. Mode démonstration simulé actif.", e)
            // The client stays null here, so isConnectedReal reports false and saves take the
            // simulated path.
            isInitialized = true
            return false
        }
    }

    /**
     * Suspends until Firestore answers on the real path. A failure Result comes only from that
     * path; the simulated path always succeeds.
     */
    suspend fun saveEvidenceToFirestore(context: Context, payload: EvidencePayload): Result<String> {
        val isConnected = initialize(context)
        // Reading the field once lets the null check and the later write use the same reference.
        val firestoreDb = firestore

        // Préparation du dictionnaire de données conforme au modèle Firestore structuré
        val data = hashMapOf<String, Any?>(
            "id" to payload.id,
            "deviceId" to payload.deviceId,
            "latitude" to payload.latitude,
            "longitude" to payload.longitude,
            "deviceTimestamp" to payload.deviceTimestamp,
            "serverTimestamp" to payload.serverTimestamp,
            "timeDeviationSeconds" to payload.timeDeviationSeconds,
            "isTimeSuspicious" to payload.isTimeSuspicious,
            "isTimeUnverified" to payload.isTimeUnverified,
            "imageSize" to payload.imageSize,
            "format" to payload.format,
            "hmacSignature" to payload.hmacSignature,
            "isDossier" to payload.isDossier,
            "worksType" to payload.worksType,
            "worksAmount" to payload.worksAmount,
            "createdAt" to System.currentTimeMillis()
        )

        // Ajout des métadonnées du dossier (bénéficiaire, travaux, technique)
        if (payload.isDossier) {
            // Dossier fields are added only when isDossier is true, so plain evidence documents
            // lack these keys instead of holding nulls.
            data["beneficiaryTitle"] = payload.beneficiaryTitle
            data["beneficiaryName"] = payload.beneficiaryName
            data["beneficiaryAddress"] = payload.beneficiaryAddress
            data["beneficiaryPostalCode"] = payload.beneficiaryPostalCode
            data["beneficiaryCity"] = payload.beneficiaryCity
            data["beneficiaryPhone"] = payload.beneficiaryPhone
            data["beneficiaryPresence"] = payload.beneficiaryPresence
            
            data["worksQuoteNumber"] = payload.worksQuoteNumber
            data["worksVisitDate"] = payload.worksVisitDate
            data["worksQuoteDate"] = payload.worksQuoteDate
            
            data["techDestination"] = payload.techDestination
            data["techPivotType"] = payload.techPivotType
            data["techEquipmentBrand"] = payload.techEquipmentBrand
            data["techEquipmentModel"] = payload.techEquipmentModel
            data["techEquipmentCop"] = payload.techEquipmentCop
            data["techEquipmentPower"] = payload.techEquipmentPower
            data["techEquipmentThermalResistance"] = payload.techEquipmentThermalResistance
            data["techInitialHeatingSystem"] = payload.techInitialHeatingSystem
            data["techJustification"] = payload.techJustification
        }

        if (isConnected && firestoreDb != null) {
            // Suspends until one listener or the catch block resumes. The isActive checks skip
            // resuming a continuation that was already cancelled or resumed.
            return suspendCancellableCoroutine { continuation ->
                try {
                    // Utilisation de la collection "rge_dossiers_preuves" pour les dossiers
                    val collectionName = if (payload.isDossier) "rge_dossiers_preuves" else "preuves"
                    // The ID is deterministic. For example, deviceId "A1" with signature
                    // "abcdef0123456789XYZ" gives "PREUVE_A1_abcdef0123456789". Saving the same
                    // payload again targets the same document. A null signature falls back to the
                    // payload's hashCode.
                    val docIdString = "PREUVE_${payload.deviceId}_${payload.hmacSignature?.take(16) ?: payload.hashCode()}"

                    Log.d(TAG, "Lancement du téléversement réel sur Firestore vers la collection '$collectionName'...")
                    // set writes the whole map to that document ID. Any existing document with
                    // that ID is replaced rather than merged.
                    firestoreDb.collection(collectionName)
                        .document(docIdString)
                        .set(data)
                        .addOnSuccessListener {
                            Log.i(TAG, "[FIRESTORE SUCCÈS] Document enregistré avec l'ID: $docIdString")
                            // The audit entry is recorded only after Firestore confirms the write,
                            // and before the caller is resumed.
                            AuditLogger.logAction(context, "CLOUD_SYNC", "Position GPS (${payload.latitude}, ${payload.longitude}) de la preuve ${payload.id} répertoriée dans Firestore.")
                            if (continuation.isActive) {
                                continuation.resume(Result.success(docIdString))
                            }
                        }
                        .addOnFailureListener { e ->
                            Log.e(TAG, "[FIRESTORE DÉBOIRE] Échec du téléversement de la preuve sur l'infrastructure Google.", e)
                            if (continuation.isActive) {
                                continuation.resume(Result.failure(e))
                            }
                        }
                } catch (e: Exception) {
                    // Handles exceptions thrown while building or starting the write. Errors
                    // reported later by Firestore arrive through the failure listener instead.
                    Log.e(TAG, "Exception critique durant l'appel d'écriture Firestore", e)
                    if (continuation.isActive) {
                        continuation.resume(Result.failure(e))
                    }
                }
            }
        }

        // Simulation instantanée d'un succès
        Log.i(TAG, "[FIRESTORE SIMULÉ] Document préparé avec succès pour Firestore. Coordonnées: (${payload.latitude}, ${payload.longitude})")
        // This path is reached when initialize returned false or no client exists. No network call
        // happens here.
        Log.d(TAG, "Détails du document simulé : $data")
        AuditLogger.logAction(context, "CLOUD_SIM", "Persistance Cloud simulée pour la preuve ${payload.id} (GPS : ${payload.latitude}, ${payload.longitude})")
        // For example, payload id "42" yields "MOCK_DOC_ID_FOR_42".
        return Result.success("MOCK_DOC_ID_FOR_${payload.id}")
    }

    fun isConnectedReal(): Boolean {
        // This is false before initialize runs and after it fails. It is also false when the app
        // reports an empty project ID or either literal name, so a project named like the fallback
        // label counts as not real.
        return firestore != null && (configuredProjectId?.isNotEmpty() == true && configuredProjectId != "YOUR_FIREBASE_PROJECT_ID" && configuredProjectId != "Acme Sandbox")
    }

    fun getProjectIdentifier(): String {
        // Returns the label whenever initialize has not run, has failed, or the app exposed no
        // project ID.
        return configuredProjectId ?: "Acme Sandbox"
    }
}
