/*
 * Saves a value, corrupts the encrypted file on disk, and checks that get and set both refuse it
 * with STORAGE_DECRYPT_FAILED until recover backs up the bad file and writes a fresh value.
 */
package com.cyvofen

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** storage.get/set/recover through SecureStore. */
@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
  @Test
  fun storedValueComesBackAndATamperedFileIsKeptUntilRecovered() {
    // Registers the AndroidKeyStore provider before any storage call, since SecureStore looks it
    // up.
    AndroidKeyStoreStandIn.install()
    val harness = BridgeHarness()
    fun active() = harness.call("storage.get", """{"key":"profiles"}""")
    assertTrue(harness.call("storage.set", """{"key":"profiles","value":{"active":"home"}}""").getBoolean("ok"))
    assertEquals("home", active().getJSONObject("data").getJSONObject("value").getString("active"))

    val file = File(harness.app.filesDir, "secure-state").listFiles()!!.single()
    // Flipping the lowest bit of the last byte is enough to make authentication fail.
    val tampered = file.readBytes().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() }
    file.writeBytes(tampered)
    fun JSONObject.code() = getJSONObject("error").getString("code")
    assertEquals("STORAGE_DECRYPT_FAILED", active().code())
    // set does not overwrite a file that fails authentication
    assertEquals("STORAGE_DECRYPT_FAILED", harness.call("storage.set", """{"key":"profiles","value":1}""").code())

    val recovered = harness.call("storage.recover", """{"key":"profiles","value":{"active":"work"}}""")
    // The backup holds the tampered bytes unchanged, under the same file name inside backupPath.
    assertArrayEquals(tampered, File(recovered.getJSONObject("data").getString("backupPath"), file.name).readBytes())
    assertEquals("work", active().getJSONObject("data").getJSONObject("value").getString("active"))
  }
}
