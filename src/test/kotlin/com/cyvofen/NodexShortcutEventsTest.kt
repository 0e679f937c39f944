package com.cyvofen

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodexShortcutEventsTest {
  private fun shortcut(name: String) = Intent("com.cyvofen.SHORTCUT").putExtra("com.cyvofen.extra.SHORTCUT", name)

  // Shortcuts from the launch intent and from onNewIntent reach mobileShortcuts.take once
  // each and are announced to JavaScript; an undeclared shortcut is not taken.
  @Test
  fun shortcutIntentsAreQueuedOnceAndAnnounced() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val harness = BridgeHarness(activity)
    NodexShortcuts.take()
    // A React context with a running JavaScript instance whose event emitter records the events.
    val events = mutableListOf<String>()
    val react = object : BridgeReactContext(harness.app) {
      override fun hasActiveReactInstance() = true

      override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> events.add(args[0] as String) })
    }
    NodexShortcutEvents(react)
    activity.intent = shortcut("connect")
    react.onHostResume(activity)
    val next = shortcut("scan")
    react.onNewIntent(activity, next)
    // The activity keeps the new intent (setIntent); reading it again on resume queues nothing more.
    activity.intent = next
    react.onHostResume(activity)
    react.onNewIntent(activity, shortcut("controlTile"))
    assertEquals("""[{"action":"connect"},{"action":"scan"}]""", harness.call("mobileShortcuts.take").getJSONArray("data").toString())
    assertEquals(listOf("nodexShortcut", "nodexShortcut"), events)
  }
}
