/*
 * Holds the screen state for evidence records and runs the paths that delete them. The Room-backed
 * repository feeds allEvidences, and complianceStats is derived from it. Small MutableStateFlows
 * hold the search text, the selected record and two dialog flags, and each is written only through
 * its setter. The three deletion methods share one pattern: read the current allEvidences
 * snapshot, delete each record's image and PDF files on the IO dispatcher, then remove the
 * database rows and write audit entries. wipeAllUserData also removes consent, the key alias,
 * cache contents and finally the audit logs, then calls back on the main thread.
 */
package com.example

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SentinelViewModel(application: Application) : AndroidViewModel(application) {
    private val database = AppDatabase.getDatabase(application)
    private val repository = EvidenceRepository(database.evidenceDao())

    /**
     * Shared while collected and kept for 5 seconds after the last collector leaves, so a
     * collector that returns within that window reuses the running upstream; it starts as an empty
     * list.
     */
    val allEvidences: StateFlow<List<EvidenceEntity>> = repository.allEvidences
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedEvidence = MutableStateFlow<EvidenceEntity?>(null)
    val selectedEvidence: StateFlow<EvidenceEntity?> = _selectedEvidence.asStateFlow()

    private val _showPrivacyDialog = MutableStateFlow(false)
    val showPrivacyDialog: StateFlow<Boolean> = _showPrivacyDialog.asStateFlow()

    private val _showServerVerificationExplanation = MutableStateFlow(false)
    val showServerVerificationExplanation: StateFlow<Boolean> = _showServerVerificationExplanation.asStateFlow()

    /**
     * Counts records whose isTimeSuspicious is true and counts every other record as compliant.
     * For example, 10 records with 3 suspicious give 10 total, 7 compliant and 3 suspicious. It is
     * recomputed for each new list and uses the same 5-second sharing rule.
     */
    val complianceStats: StateFlow<ComplianceStats> = allEvidences.map { list ->
        val suspicious = list.count { it.isTimeSuspicious }
        ComplianceStats(
            totalProofs = list.size,
            compliantProofs = list.size - suspicious,
            suspiciousProofs = suspicious
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ComplianceStats(0, 0, 0))

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun selectEvidence(evidence: EvidenceEntity?) {
        _selectedEvidence.value = evidence
    }

    fun setPrivacyDialogVisible(visible: Boolean) {
        _showPrivacyDialog.value = visible
    }

    fun setServerVerificationVisible(visible: Boolean) {
        _showServerVerificationExplanation.value = visible
    }

    /**
     * The record is looked up in the current allEvidences snapshot, not the database. If the id is
     * absent from that list, no files are deleted and no audit entry is written, but the row is
     * still removed by id.
     */
    fun deleteEvidence(id: Long) {
        viewModelScope.launch {
            // Find the entity before removing it to delete physical images/PDFs
            val itemToDelete = allEvidences.value.find { it.id == id }
            itemToDelete?.let { evidence ->
                withContext(Dispatchers.IO) {
                    try {
                        val imgFile = File(evidence.imagePath)
                        if (imgFile.exists()) imgFile.delete()
                        val pdfFile = File(evidence.pdfPath)
                        if (pdfFile.exists()) pdfFile.delete()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
                AuditLogger.logAction(
                    getApplication<Application>().applicationContext,
                    "DELETE_EVIDENCE_MANUAL",
                    "Preuve ID $id supprimée manuellement (Fichiers JPG et PDF détruits)."
                )
            }
            repository.deleteById(id)
        }
    }

    fun clearAllEvidences() {
        viewModelScope.launch {
            val context = getApplication<Application>().applicationContext
            // The snapshot is taken before switching to IO, and the files are deleted before
            // repository.clear(), while the list still holds their paths.
            val currentList = allEvidences.value
            withContext(Dispatchers.IO) {
                currentList.forEach { evidence ->
                    try {
                        val imgFile = File(evidence.imagePath)
                        if (imgFile.exists()) imgFile.delete()
                        val pdfFile = File(evidence.pdfPath)
                        if (pdfFile.exists()) pdfFile.delete()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
            // Runs only after every file deletion has finished; the audit entry is written once
            // the table is cleared.
            repository.clear()
            AuditLogger.logAction(
                context,
                "CLEAR_ALL_EVIDENCES",
                "Toutes les preuves ont été purgées manuellement."
            )
        }
    }

    /**
     * The whole body runs on IO. onComplete runs on the main thread whether the purge finishes or
     * an exception stops it partway; a failure is reported only through Log.e.
     */
    fun wipeAllUserData(context: Context, onComplete: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // This opening entry is written before anything is removed.
                AuditLogger.logAction(
                    context,
                    "RIGHT_TO_ERASURE_EXECUTION",
                    "Début de la purge intégrale et de la destitution cryptographique des secrets Sentinel."
                )

                // 1. Lister et supprimer physiquement tous les fichiers
                val currentList = allEvidences.value
                currentList.forEach { evidence ->
                    try {
                        val imgFile = File(evidence.imagePath)
                        if (imgFile.exists()) imgFile.delete()
                        val pdfFile = File(evidence.pdfPath)
                        if (pdfFile.exists()) pdfFile.delete()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                // 2. Vider la base de données Room
                repository.clear()

                // 3. Supprimer la préférence de consentement
                ConsentManager.deleteConsent(context)

                // 4. Supprimer la clé cryptographique
                CryptoHelper.deleteKeyAlias()

                // 5. Nettoyer le répertoire de cache de l'application (traces temporaires)
                try {
                    val cacheDir = context.cacheDir
                    // listFiles returns null when the directory cannot be listed, and the safe
                    // call then skips the loop. Each child is deleted recursively, but the cache
                    // directory itself is kept.
                    cacheDir.listFiles()?.forEach { file ->
                        file.deleteRecursively()
                    }
                } catch (e: Exception) {
                    // Ignore
                }

                // The completion entry is logged just before AuditLogger.clearLogs runs, so the
                // clear comes last in the sequence.
                AuditLogger.logAction(
                    context,
                    "RIGHT_TO_ERASURE_COMPLETED",
                    "Droit à l'oubli intégralement honoré."
                )

                // Effacement final des journaux après l'enregistrement de la purge
                AuditLogger.clearLogs(context)

                // Retour sur le thread principal via le callback
                withContext(Dispatchers.Main) {
                    onComplete()
                }
            } catch (e: Exception) {
                Log.e("SentinelViewModel", "Erreur critique durant la purge RGPD :", e)
                withContext(Dispatchers.Main) {
                    onComplete()
                }
            }
        }
    }

    /**
     * Inserts in viewModelScope without waiting for the result; the insert is cancelled if the
     * scope ends first.
     */
    fun insertDossier(entity: EvidenceEntity) {
        viewModelScope.launch {
            repository.insert(entity)
        }
    }
}
