package com.example

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Accès Room à la table des preuves ; EvidenceDao_Impl en est l'implémentation générée.
 */
@Dao
interface EvidenceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvidence(evidence: EvidenceEntity): Long

    @Query("SELECT * FROM evidences ORDER BY serverTimestamp DESC")
    fun getAllEvidences(): Flow<List<EvidenceEntity>>

    @Query("DELETE FROM evidences WHERE id = :id")
    suspend fun deleteEvidenceById(id: Long)

    @Query("DELETE FROM evidences")
    suspend fun clearAll()
}
