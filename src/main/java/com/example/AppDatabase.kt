package com.example

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Configuration SQLite Room.
 */
@Database(entities = [EvidenceEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun evidenceDao(): EvidenceDao

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees an instance another thread assigned.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Returns the shared instance, built from the application context so the singleton never
         * keeps an Activity or Service context alive.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-read under the lock: another thread may have built the instance meanwhile.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "sentinel_evidence_database"
                )
                // Recrée la base lorsqu'aucune migration n'est définie
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
