/*
 * Turns HTTPS debugging on through mitm.set and reads the state and the certificate back. It then
 * exports the CA through the save dialog and checks the bytes that were written. The exported DER
 * is parsed as an X.509 certificate and hashed, which ties the file to the fingerprint that
 * mitm.get reported.
 */
package com.cyvofen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** HTTPS debugging through NodexMitm and the CA export. */
@RunWith(RobolectricTestRunner::class)
class MitmTest {
  @Test
  fun enablingMakesACaThatExportWritesAsDer() {
    AndroidKeyStoreStandIn.install()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val harness = BridgeHarness(activity)
    assertTrue(harness.call("mitm.set", """{"enabled":true,"ownerPid":42}""").getBoolean("ok"))
    val state = harness.call("mitm.get").getJSONObject("data")
    assertTrue(state.getBoolean("enabled"))
    // ownerPid is accepted by mitm.set but is not returned by mitm.get.
    assertFalse(state.has("ownerPid"))
    val fingerprint = state.getJSONObject("certificate").getString("fingerprint")
    assertTrue(harness.call("mitm.certificate").getJSONObject("data").getString("pem").startsWith("-----BEGIN CERTIFICATE-----"))

    val document = Uri.parse("content://com.example.documents/document/ca.crt")
    val written = ByteArrayOutputStream()
    // Anything written to this uri ends up in written, so the exported bytes can be inspected
    // without a file.
    shadowOf(harness.app.contentResolver).registerOutputStream(document, written)
    val answer = harness.start("mitm.export")
    // The certificate is read on a worker before the save dialog opens on the main thread.
    val dialog = (1..4000).firstNotNullOf {
      shadowOf(Looper.getMainLooper()).idle()
      // Yields the started intent once there is one, and otherwise sleeps 5 ms; firstNotNullOf
      // throws if none appears in 4000 tries.
      shadowOf(activity).nextStartedActivityForResult ?: null.also { Thread.sleep(5) }
    }
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.action)
    // Answering with the document uri lets the bridge write the DER there.
    harness.react.onActivityResult(activity, dialog.requestCode, Activity.RESULT_OK, Intent().setData(document))
    assertTrue(answer.await().getJSONObject("data").getBoolean("exported"))

    val der = written.toByteArray()
    val certificate = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    // basicConstraints is −1 for a certificate that is not a CA, so any value of 0 or more shows
    // the export is a CA.
    assertTrue(certificate.basicConstraints >= 0)
    // The lowercase hex of the DER's SHA-256 must equal the fingerprint that mitm.get reported.
    assertEquals(fingerprint, MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) })
  }
}
