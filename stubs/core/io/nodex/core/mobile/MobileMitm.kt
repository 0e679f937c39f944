/*
 * STAND-IN for the proxy core's HTTPS debugging (mitm.*), called by Mobile. It intercepts nothing:
 * it keeps the key that mitm.key.setup hands it, the settings of mitm.set and mitm.configure and
 * an in-memory list of records. Once the key is there it makes a real self-signed CA certificate
 * (EC P-256, built with BouncyCastle on the JDK's JCA) under home/mitm: ca.crt holds the DER
 * certificate, ca.key its private key sealed with the key (AES-GCM). core.init (reset) moves to the
 * new home and drops settings and records; the key stays, as it would in the real core's memory
 * for the life of the process, so the CA is made again under a new home when first needed.
 */
package io.nodex.core.mobile

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

internal object MobileMitm {
  val methods = setOf("mitm.get", "mitm.configure", "mitm.certificate", "mitm.set", "mitm.records", "mitm.clear", "mitm.key.setup")

  private var key: ByteArray? = null
  private var folder = File(System.getProperty("java.io.tmpdir"), "nodex-core/mitm")
  private var settings = JSONObject()
  private val records = mutableListOf<JSONObject>()

  fun reset(home: File) {
    folder = File(home, "mitm")
    settings = JSONObject()
    records.clear()
  }

  fun invoke(method: String, payload: JSONObject): JSONObject = when (method) {
    "mitm.key.setup" -> {
      val bytes = try { Base64.getDecoder().decode(payload.getString("key")) } catch (_: Exception) { null }
      if (bytes?.size != 32) throw Mobile.CoreError("MITM_KEY_INVALID", "key must be Base64 of 32 bytes")
      key = bytes
      authority()
      JSONObject().put("ready", true)
    }
    "mitm.set", "mitm.configure" -> {
      // Enabling interception needs the CA, and so the key.
      if (payload.opt("enabled") == true) authority()
      payload.keys().forEach { settings.put(it, payload.get(it)) }
      state()
    }
    "mitm.get" -> state()
    "mitm.certificate" -> JSONObject().put("pem", "-----BEGIN CERTIFICATE-----\n" +
      Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(authority().readBytes()) + "\n-----END CERTIFICATE-----\n")
    "mitm.records" -> JSONObject().put("records", JSONArray(records))
    "mitm.clear" -> records.clear().let { JSONObject() }
    else -> throw Mobile.CoreError("UNKNOWN_METHOD", "unknown method $method")
  }

  private fun state() = JSONObject(settings.toString())
    .put("enabled", settings.optBoolean("enabled"))
    .put("certificate", File(folder, "ca.crt").takeIf { it.isFile }?.let { file ->
      JSONObject().put("fingerprint", MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
    })

  // The DER certificate file, made on first need once the key is set up.
  private fun authority(): File {
    val secret = key ?: throw Mobile.CoreError("MITM_KEY_REQUIRED", "HTTPS debugging key is not set up")
    val certificate = File(folder, "ca.crt")
    if (certificate.isFile) return certificate
    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val name = X500Name("CN=Nodex HTTPS Debug CA")
    val now = System.currentTimeMillis()
    val der = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 3650 * 86_400_000L), name, pair.public)
      .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
      .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
      .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
      .encoded
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val sealed = Cipher.getInstance("AES/GCM/NoPadding")
      .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv)) }
      .doFinal(pair.private.encoded)
    folder.mkdirs()
    File(folder, "ca.key").writeBytes(iv + sealed)
    certificate.writeBytes(der)
    return certificate
  }
}
