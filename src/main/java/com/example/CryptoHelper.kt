package com.example

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * Scellement HMAC-SHA256. La clé est générée dans l'Android KeyStore au premier usage et n'en
 * sort jamais ; seules les signatures (64 caractères hexadécimaux) en sortent.
 */
object CryptoHelper {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "sentinel_hmac_key"

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    @Synchronized
    private fun getOrCreateKey(): SecretKey {
        (keyStore().getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, ANDROID_KEYSTORE)
        generator.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build())
        return generator.generateKey()
    }

    fun signBytes(bytes: ByteArray): String {
        val mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256)
        mac.init(getOrCreateKey())
        return mac.doFinal(bytes).joinToString("") { "%02x".format(it) }
    }

    fun signPayload(payload: EvidencePayload): String =
        signBytes(payload.toCanonicalJson().toByteArray(Charsets.UTF_8))

    /**
     * Supprime la clé : la signature suivante en génère une nouvelle.
     */
    @Synchronized
    fun deleteKeyAlias() {
        keyStore().deleteEntry(KEY_ALIAS)
    }
}
