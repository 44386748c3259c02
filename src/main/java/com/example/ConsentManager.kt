package com.example

import android.content.Context

/**
 * Consentement RGPD (caméra et géolocalisation), conservé dans les préférences privées de
 * l'application.
 */
object ConsentManager {
    private const val PREFS_NAME = "sentinel_consent"
    private const val KEY_CAMERA = "consent_camera"
    private const val KEY_LOCATION = "consent_location"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasGivenConsent(context: Context): Boolean {
        val prefs = prefs(context)
        return prefs.getBoolean(KEY_CAMERA, false) && prefs.getBoolean(KEY_LOCATION, false)
    }

    fun saveConsent(context: Context, camera: Boolean, location: Boolean) {
        prefs(context).edit().putBoolean(KEY_CAMERA, camera).putBoolean(KEY_LOCATION, location).apply()
    }

    fun deleteConsent(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
