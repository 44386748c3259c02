package com.example

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object TimeVerifier {
    private const val TAG = "TimeVerifier"
    private const val WORLD_TIME_API_URL = "https://worldtimeapi.org/api/timezone/Etc/UTC"
    private const val BACKUP_URL = "https://www.google.com"

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Fournisseur de l'horloge interne du téléphone, remplaçable.
     */
    internal var clockProvider: () -> Long = { System.currentTimeMillis() }

    /**
     * Lambda fournissant l'heure du serveur à la place des requêtes réseau, si définie.
     */
    internal var interceptServerTime: (() -> Long)? = null

    /**
     * Pour simuler une panne réseau.
     */
    internal var simulateNetworkFailure: Boolean = false

    data class TimeVerificationResult(
        val deviceTimestamp: Long,
        val serverTimestamp: Long,
        val deviationSeconds: Long,
        val isSuspicious: Boolean,
        val isUnverified: Boolean
    )

    /**
     * The OkHttp calls block, so they run on the IO dispatcher.
     */
    suspend fun verifyTime(): TimeVerificationResult = withContext(Dispatchers.IO) {
        /**
         * Device time is read before any request and kept as the device timestamp. The deviation
         * compares the server time with the device clock read again once the answer is in, so time
         * spent waiting on the network is not counted.
         */
        val deviceTimeMillis = clockProvider()
        // Heure serveur forcée, si définie
        var serverTimeMillis: Long? = interceptServerTime?.invoke()

        /**
         * A forced server time skips both requests. simulateNetworkFailure skips them too, leaving
         * the result unverified.
         */
        if (serverTimeMillis == null && !simulateNetworkFailure) {
            // Premier essai : API horaire UTC
            try {
                val request = Request.Builder()
                    .url(WORLD_TIME_API_URL)
                    .header("User-Agent", "SentinelConformite/1.0")
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: ""
                        // Extraction du champ "unixtime" (secondes) de la réponse JSON
                        val unixtimePattern = Pattern.compile("\"unixtime\"\\s*:\\s*(\\d+)")
                        val matcher = unixtimePattern.matcher(body)
                        if (matcher.find()) {
                            val unixTimeSeconds = matcher.group(1)?.toLong()
                            if (unixTimeSeconds != null) {
                                // unixtime holds whole seconds, e.g. 12 becomes 12000 ms, so this
                                // source has 1 s resolution.
                                serverTimeMillis = unixTimeSeconds * 1000L
                                Log.d(TAG, "WorldTimeAPI Heure récupérée: $serverTimeMillis")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Échec de connexion à WorldTimeAPI, tentative sur le serveur de secours HTTP: ${e.message}")
            }
        }

        // Fallback : Serveur HTTP de secours
        if (serverTimeMillis == null && !simulateNetworkFailure) {
            try {
                val request = Request.Builder()
                    .url(BACKUP_URL)
                    .head()
                    .build()
                
                client.newCall(request).execute().use { response ->
                    val dateHeader = response.header("Date")
                    if (!dateHeader.isNullOrEmpty()) {
                        // The HTTP Date header uses English day and month names, so the locale is
                        // fixed rather than taken from the device.
                        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
                        val date = format.parse(dateHeader)
                        if (date != null) {
                            serverTimeMillis = date.time
                            Log.d(TAG, "Google HTTP En-tête Date récupéré: $serverTimeMillis")
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Échec total de synchronisation horaire externe: ${ex.message}")
            }
        }

        val unverified = (serverTimeMillis == null)
        /**
         * Without a server time the device time is used, so the deviation is 0 and the result is
         * never suspicious.
         */
        val finalServerTime = serverTimeMillis ?: deviceTimeMillis
        val deviationMs = abs(finalServerTime - if (unverified) deviceTimeMillis else clockProvider())
        /**
         * Integer division truncates, so 5999 ms gives 5 s and is still under the threshold. Only
         * 6000 ms or more gives 6 s.
         */
        val deviationSeconds = deviationMs / 1000L

        // Anomalie si déviation > 5 secondes
        val suspicious = (serverTimeMillis != null && deviationSeconds > 5L)

        TimeVerificationResult(
            deviceTimestamp = deviceTimeMillis,
            serverTimestamp = finalServerTime,
            deviationSeconds = deviationSeconds,
            isSuspicious = suspicious,
            isUnverified = unverified
        )
    }
}
