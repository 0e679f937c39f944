/*
 * Calls the bridge's request entry point and checks its answers for the size and shape gate, the
 * core pass-through methods, the pending-link queue, platform.openUrl and reading the legacy
 * settings file. The harness has no activity, so started intents are read from the application's
 * shadow.
 */
package com.cyvofen

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The request gate, core pass-through, links, openUrl and legacy settings. */
@RunWith(RobolectricTestRunner::class)
class BridgeRequestTest {
  private val harness = BridgeHarness()

  /**
   * getJSONObject throws when the answer carries no error object, which fails the test.
   */
  private fun JSONObject.code() = getJSONObject("error").getString("code")

  private fun JSONObject.data() = getJSONObject("data")

  @Test
  fun gateRefusesOversizedNonObjectAndUnknownRequests() {
    // The cap is 12 MiB characters of raw JSON: exactly that passes, one more is refused.
    val limit = 12 * 1024 * 1024
    // limit is 12,582,912. Two braces plus limit − 2 spaces make exactly that many characters, and
    // the next call adds one more.
    assertTrue(harness.call("logs.get", "{" + " ".repeat(limit - 2) + "}").getBoolean("ok"))
    assertEquals("REQUEST_TOO_LARGE", harness.call("logs.get", "{" + " ".repeat(limit - 1) + "}").code())
    // An array is valid JSON but not an object.
    assertEquals("INVALID_REQUEST", harness.call("logs.get", "[]").code())
    // A well-formed request whose method name the bridge does not route.
    assertEquals("UNKNOWN_METHOD", harness.call("core.reboot").code())
  }

  @Test
  fun coreMethodsReachTheCoreAndDiagnosticsAddAndroidFigures() {
    // The first call of a test hands the core this test's home, which starts a new log.
    assertEquals("core.init ok", harness.call("logs.get").data().getJSONArray("lines").getString(0))
    val diagnostics = harness.call("diagnostics.get").data()
    assertEquals(File(harness.app.filesDir, "mihomo").absolutePath, diagnostics.getString("home"))
    assertEquals(35, diagnostics.getInt("androidApi"))
    assertTrue(diagnostics.has("applicationMemory"))
  }

  @Test
  fun installLinksWaitUntilPolled() {
    harness.call("links.poll") // drops links that earlier tests left in the process-wide queue
    val link = "nodex://install-config?url=https%3A%2F%2Fexample.com%2Fnodes.yaml"
    PendingLinks.receive(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    // An https link is not queued, so the next poll returns only the nodex one.
    PendingLinks.receive(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/install-config")))
    val polled = harness.call("links.poll").getJSONArray("data")
    assertEquals(1, polled.length())
    assertEquals(link, polled.getString(0))
    // Polling empties the queue, so a second poll returns nothing.
    assertEquals(0, harness.call("links.poll").getJSONArray("data").length())
  }

  @Test
  fun openUrlStartsBrowserForHttpsOrLoopbackHttpOnly() {
    assertTrue(harness.call("platform.openUrl", """{"url":"https://example.com/help"}""").data().getBoolean("opened"))
    val browser = shadowOf(harness.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("https://example.com/help", browser.dataString)
    // Plain http to a public host is refused, and no browser is started.
    assertEquals("INVALID_URL", harness.call("platform.openUrl", """{"url":"http://example.com/"}""").code())
    assertNull(shadowOf(harness.app).nextStartedActivity)
    assertTrue(harness.call("platform.openUrl", """{"url":"http://127.0.0.1:9090/ui"}""").getBoolean("ok"))
  }

  @Test
  fun legacySettingsAreReadWhenPresentAndRefusedWhenInvalid() {
    // A missing file is answered with present false, not with an error.
    assertFalse(harness.call("settings.legacy.get").data().getBoolean("present"))
    val file = File(harness.app.filesDir, "mihomo/core-settings.json").apply { parentFile!!.mkdirs() }
    // The file holds one JSON object, and its fields come back under settings.
    file.writeText("""{"mode":"global"}""")
    val read = harness.call("settings.legacy.get").data()
    assertTrue(read.getBoolean("present"))
    assertEquals("global", read.getJSONObject("settings").getString("mode"))
    // Anything after the one object makes the file invalid.
    file.writeText("""{"mode":"global"} {}""")
    assertEquals("SETTINGS_LEGACY_INVALID", harness.call("settings.legacy.get").code())
  }
}
