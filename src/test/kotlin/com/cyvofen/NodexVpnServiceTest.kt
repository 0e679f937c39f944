/*
 * Checks, under Robolectric, what the app's bridge methods for the core, per-app VPN access and
 * the quick settings tile answer, and what they leave behind in the VPN service, the package list
 * and the tile state. Each test calls methods through BridgeHarness with JSON payloads and reads
 * either data or error.code from the reply. ShadowVpnService's prepare result picks the path: an
 * Intent makes core.start wait for the consent screen, which answerConsent answers, while null
 * lets it go straight on. Saved access lists and NodexTileState carry over between calls, so each
 * test sets them up before the start they shape.
 */
package com.cyvofen

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NodexVpnServiceTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Installs a package whose label is its app name; the uid is 10_000 plus the label's length, so
   * Alpha gets 10_005 and Zulu 10_004, and labels of equal length share a uid.
   */
  private fun install(packageName: String, label: String) = shadowOf(app.packageManager).installPackage(
    PackageInfo().also {
      it.packageName = packageName
      it.applicationInfo = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
        uid = 10_000 + label.length
      }
    },
  )

  /**
   * Reads error.code; a successful answer has no error object, so getJSONObject throws and the
   * test fails.
   */
  private fun code(answer: JSONObject) = answer.getJSONObject("error").getString("code")

  private fun JSONObject.data() = getJSONObject("data")

  // The consent screen is answered through the bridge's activity listener, as React Native does.
  private fun answerConsent(harness: BridgeHarness, activity: Activity, answer: BridgeHarness.Answer, result: Int): JSONObject {
    // Runs queued main-looper work first so the consent activity that the start launched can be
    // read below.
    shadowOf(Looper.getMainLooper()).idle()
    val consent = shadowOf(activity).nextStartedActivityForResult
    // Echoes that launch's request code, with no data Intent, through the React context's activity
    // listener.
    harness.react.onActivityResult(activity, consent.requestCode, result, null)
    return answer.await()
  }

  @Test
  fun coreStartAsksConsentThenBuildsTheTunAndTearsDownWhenTheNetworkIsNotReady() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val harness = BridgeHarness(activity)
    install("com.example.alpha", "Alpha")
    harness.call("appAccess.save", """{"mode":"disallow","packageNames":["com.example.alpha","com.example.gone"]}""")
    val service = Robolectric.buildService(NodexVpnService::class.java).create().get()
    // A non-null prepare Intent means consent is still needed, so each core.start below waits for
    // answerConsent.
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))

    val refused = answerConsent(harness, activity, harness.start("core.start"), Activity.RESULT_CANCELED)
    assertEquals("VPN_PERMISSION_DENIED", code(refused))

    // With consent the core starts and the TUN is built, but the network never reads as ready here.
    val granted = answerConsent(harness, activity, harness.start("core.start", """{"profile":"p1"}"""), Activity.RESULT_OK)
    assertEquals("VPN_NETWORK_NOT_READY", code(granted))
    // Only the installed package reaches the builder's disallowed list; com.example.gone is
    // dropped.
    assertEquals(listOf("com.example.alpha"), ShadowVpnBuilderForJvm.disallowed)
    val lines = harness.call("logs.get").data().getJSONArray("lines").let { lines -> List(lines.length()) { lines.getString(it) } }
    // The refused start never reached the core. The granted one attached the TUN, then detached it
    // and stopped the core: everything the start built is torn down.
    assertEquals(listOf("core.init ok", "core.start ok", "core.tunRoutes ok", "core.tun ok", "core.tun ok", "core.stop ok"), lines)
    assertTrue(shadowOf(service).isForegroundStopped)
    assertFalse(NodexVpnService.connected || NodexVpnService.busy)
  }

  @Test
  fun coreChangesStopTunAndSnapshotGoThroughTheService() {
    val harness = BridgeHarness()
    assertEquals("INVALID_REQUEST", code(harness.call("core.tun", """{"enabled":"yes"}""")))
    // A null prepare result skips consent for the rest of this test.
    ShadowVpnService.setPrepareResult(null)
    assertEquals("CORE_NOT_RUNNING", code(harness.call("core.tun", """{"enabled":true}""")))
    // Turning the TUN off is answered even with no core running.
    assertFalse(harness.call("core.tun", """{"enabled":false}""").data().getBoolean("tun"))

    assertEquals("global", harness.call("core.mode", """{"mode":"global"}""").data().getString("mode"))
    assertEquals("INVALID_MODE", code(harness.call("core.mode", """{"mode":"fast"}""")))
    val snapshot = harness.call("core.snapshot").data()
    assertEquals("global", snapshot.getString("mode"))
    assertFalse(snapshot.getBoolean("running") || snapshot.getBoolean("tun"))
    // No access list is saved in this test, so appAccess reads as null.
    assertTrue(snapshot.isNull("appAccess") && snapshot.getLong("applicationMemory") >= 0)
    assertFalse(harness.call("core.stop").data().getBoolean("running"))
  }

  @Test
  fun appAccessIsListedSavedAndLoaded() {
    val harness = BridgeHarness()
    install("com.example.zulu", "Zulu")
    install("com.example.alpha", "Alpha")
    // Listed by name, not install order: Zulu was installed first, yet Alpha comes first.
    val apps = harness.call("appAccess.list").data().getJSONArray("apps")
    assertEquals(listOf("Alpha", "Zulu"), List(apps.length()) { apps.getJSONObject(it).getString("name") })
    assertEquals("all", harness.call("appAccess.load").data().getString("mode"))

    // The app's own package is dropped from the list.
    val saved = harness.call("appAccess.save", """{"mode":"allow","packageNames":["com.example.zulu","com.cyvofen"]}""")
    assertEquals("""{"mode":"allow","packageNames":["com.example.zulu"]}""", saved.data().toString())
    assertEquals(saved.data().toString(), harness.call("appAccess.load").data().toString())
    // Refused in turn: an unknown mode, a non-string entry and a blank name.
    for (refused in listOf("""{"mode":"block","packageNames":[]}""", """{"mode":"allow","packageNames":[42]}""", """{"mode":"allow","packageNames":[" "]}""")) {
      assertEquals("APP_ACCESS_INVALID", code(harness.call("appAccess.save", refused)))
    }
    // Once the app's own package is dropped the allow list is empty, and the load below shows the
    // earlier list is kept.
    assertEquals("APP_ACCESS_EMPTY_ALLOW", code(harness.call("appAccess.save", """{"mode":"allow","packageNames":["com.cyvofen"]}""")))
    assertEquals(saved.data().toString(), harness.call("appAccess.load").data().toString())
  }

  @Test
  fun tileRequestIsAnsweredByOneCoreStart() {
    val harness = BridgeHarness()
    val tile = Robolectric.buildService(NodexTileService::class.java).create().get()
    tile.onClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    // The click leaves a request id in NodexTileState; the !! fails the test if it did not.
    val requestId = NodexTileState.requestId!!

    // Accepted by requireCurrent; the stored allow list names no installed app, so the builder
    // refuses it and the start is torn down.
    harness.call("appAccess.save", """{"mode":"allow","packageNames":["com.example.gone"]}""")
    Robolectric.buildService(NodexVpnService::class.java).create()
    ShadowVpnService.setPrepareResult(null)
    val start = """{"controlTileId":"$requestId"}"""
    assertEquals("APP_ACCESS_EMPTY_ALLOW", code(harness.call("core.start", start)))
    assertFalse(harness.call("core.snapshot").data().getBoolean("running"))
    harness.call("controlTile.failure", """{"requestId":"$requestId","message":"启动失败"}""")
    assertEquals("启动失败", NodexTileState.failure)
    // After a failure report, the same request id is refused as stale.
    assertEquals("TILE_REQUEST_STALE", code(harness.call("core.start", start)))

    tile.onClick()
    val finished = NodexTileState.requestId!!
    // finish retires a request id the same way a failure report does.
    harness.call("controlTile.finish", """{"requestId":"$finished"}""")
    assertEquals("TILE_REQUEST_STALE", code(harness.call("core.start", """{"controlTileId":"$finished"}""")))
  }
}
