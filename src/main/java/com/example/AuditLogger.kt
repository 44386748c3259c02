package com.example

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Journal d'audit local.
 * Chaque action est historisée dans un fichier texte privé ; chaque ligne est signée et chaînée
 * à la précédente pour rendre toute altération détectable.
 */
object AuditLogger {
    private const val TAG = "AuditLogger"
    private const val LOG_FILE_NAME = "audit_trail.log"
    /**
     * A single thread keeps appends in order, so each entry is chained to the line actually
     * written just before it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun logAction(context: Context, action: String, details: String) {
        // Écriture asynchrone sur un exécuteur mono-thread
        val appContext = context.applicationContext
        executor.execute {
            try {
                val logFile = File(appContext.filesDir, LOG_FILE_NAME)
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRANCE)
                val timestamp = sdf.format(Date())
                
                // Format de ligne d'Audit
                val rawMessage = "$timestamp | ACTION: $action | DETAILS: $details"
                
                // Chaînage : la signature inclut le hash de la ligne précédente
                val previousHash = getLatestHash(logFile)
                // For example, the first entry signs "SENTINEL_ROOT_GENESIS_BLOCK||" followed by
                // the raw message.
                val chainPayload = "$previousHash||$rawMessage"
                val currentHash = CryptoHelper.signBytes(chainPayload.toByteArray(Charsets.UTF_8))
                
                val finalAuditEntry = "$rawMessage | CHAIN_HMAC: $currentHash\n"
                // The trailing newline keeps the entry as the last element returned by readLines
                // on the next write.
                logFile.appendText(finalAuditEntry)
                
                Log.d(TAG, "[AUDIT LOG RECORDED] Action: $action")
            } catch (e: Exception) {
                Log.e(TAG, "Failed writing to tamper-evident audit log trail: ", e)
            }
        }
    }

    private fun getLatestHash(logFile: File): String {
        if (!logFile.exists() || logFile.length() == 0L) return "SENTINEL_ROOT_GENESIS_BLOCK"
        return try {
            val lines = logFile.readLines()
            if (lines.isEmpty()) return "SENTINEL_ROOT_GENESIS_BLOCK"
            val lastLine = lines.last()
            val marker = "| CHAIN_HMAC: "
            // The last occurrence is used, so marker text inside details, which comes earlier in
            // the line, is ignored.
            val markerIndex = lastLine.lastIndexOf(marker)
            if (markerIndex != -1) {
                lastLine.substring(markerIndex + marker.length).trim()
            } else {
                "SENTINEL_ROOT_GENESIS_BLOCK"
            }
        } catch (e: Exception) {
            "SENTINEL_ROOT_GENESIS_BLOCK"
        }
    }

    fun getAuditTrailContents(context: Context): String {
        val logFile = File(context.filesDir, LOG_FILE_NAME)
        return if (logFile.exists()) {
            logFile.readText()
        } else {
            "Aucune action enregistrée."
        }
    }

    /**
     * After deletion, the next entry starts a new chain from the genesis string. The deletion runs
     * on the logging thread, after the entries queued before it, and the caller waits for it, so
     * no earlier entry is written back afterwards.
     */
    fun clearLogs(context: Context) {
        val logFile = File(context.filesDir, LOG_FILE_NAME)
        executor.submit {
            if (logFile.exists()) {
                logFile.delete()
            }
        }.get()
    }
}
