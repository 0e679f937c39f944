/*
 * STAND-IN for the device's keystore: the JCA provider "AndroidKeyStore" that SecureStore needs,
 * which Robolectric does not give. Keys live in memory only: KeyGenerator("AES") makes a plain AES
 * key of the KeyGenParameterSpec's size under its alias, and the KeyStore finds, lists and deletes
 * them. The keys are plain SecretKeySpecs, so the JVM's "AES/GCM/NoPadding" cipher picks the random
 * 12-byte IV that SecureStore reads back. Tests and the start example call install() first.
 */
package com.cyvofen

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
  private val held = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
      override fun newInstance(parameter: Any?): Any = Store()
    })
    putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
      override fun newInstance(parameter: Any?): Any = Generator()
    })
  }

  /**
   * Registers this provider. Robolectric loads it once per sandbox class loader while
   * java.security.Security is shared by the JVM, so one from another loader is replaced.
   */
  @Synchronized
  fun install() {
    if (Security.getProvider(name) === this) return
    Security.removeProvider(name)
    Security.addProvider(this)
  }

  private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]
    override fun engineContainsAlias(alias: String) = held.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { held.remove(alias) }
    override fun engineAliases() = Collections.enumeration(held.keys.toList())
    override fun engineSize() = held.size
    override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
  }

  private class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialized" }
      val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
      return SecretKeySpec(bytes, "AES").also { held[spec.keystoreAlias] = it }
    }
  }
}
