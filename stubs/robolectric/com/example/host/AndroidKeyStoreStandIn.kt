/*
 * Stand-in for the Android KeyStore, a device part that Robolectric lacks: an in-memory JCA
 * provider named "AndroidKeyStore" with the KeyStore calls that CryptoHelper makes and a
 * KeyGenerator for HmacSHA256 that keeps each new key under the alias of its KeyGenParameterSpec.
 * HostStandIns installs a fresh one for every Robolectric run, as a new device would have.
 */
package com.example.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory Android KeyStore stand-in") {
    /**
     * Keys live only as long as this provider object. Android's keystore, by contrast, keeps them
     * on the device across process restarts.
     */
    private val storedKeys = ConcurrentHashMap<String, Key>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeyStoreStandIn::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreStandIn(storedKeys)
        })
        putService(object : Service(this, "KeyGenerator", "HmacSHA256", HmacKeyGeneratorStandIn::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = HmacKeyGeneratorStandIn(storedKeys)
        })
    }
}

class KeyStoreStandIn(private val keys: MutableMap<String, Key>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
}

class HmacKeyGeneratorStandIn(private val keys: MutableMap<String, Key>) : KeyGeneratorSpi() {
    private var alias: String? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec requis")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec requis")

    // The spec is read by name, so it works whichever class loader loaded android.security.keystore.
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        // The key is a plain SecretKeySpec whose bytes getEncoded returns. Android Keystore keys
        // keep their material inside the keystore, and their getEncoded gives null.
        val key = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "HmacSHA256")
        keys[checkNotNull(alias) { "KeyGenerator non initialisé" }] = key
        return key
    }
}
