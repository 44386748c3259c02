package com.example

import kotlinx.coroutines.flow.Flow

/**
 * Dépôt local des preuves, au-dessus du DAO Room.
 */
class EvidenceRepository(private val dao: EvidenceDao) {
    val allEvidences: Flow<List<EvidenceEntity>> = dao.getAllEvidences()

    suspend fun insert(evidence: EvidenceEntity): Long = dao.insertEvidence(evidence)

    suspend fun deleteById(id: Long) = dao.deleteEvidenceById(id)

    suspend fun clear() = dao.clearAll()
}
