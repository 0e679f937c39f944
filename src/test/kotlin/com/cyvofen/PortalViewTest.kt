package com.cyvofen

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArgumentsForJvm::class])
class PortalViewTest {
  private val app = RuntimeEnvironment.getApplication()

  // React creates the view with its tag, then sets its props. PortalSite refuses every site (its hidden strings are
  // empty), so open adds no WebView and reports the error to JavaScript as a topPortalState event.
  @Test
  fun refusedSiteIsReportedAsPortalState() {
    val events = mutableListOf<Triple<Int, String, WritableMap?>>()
    val emitter = object : RCTEventEmitter {
      override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) { events += Triple(targetTag, eventName, params) }
      override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
    }
    val dispatcher = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventDispatcher::class.java)) { _, method, arguments ->
      if (method.name == "dispatchEvent") (arguments[0] as Event<*>).dispatch(emitter)
      null
    } as EventDispatcher
    // Plays React Native's bridgeless host, whose context hands out the event dispatcher.
    val react = object : BridgeReactContext(app), EventDispatcherProvider {
      override fun isBridgeless() = true
      override fun getEventDispatcher() = dispatcher
    }
    val manager = NodexPortalManager()
    val view = manager.createView(7, ThemedReactContext(react, react, null, 1), null, null, JSResponderHandler())
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("site", """["profile","https://panel.example.com"]""", "dark", true)))
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(0, view.childCount)
    val (tag, name, data) = events.single()
    assertEquals(7, tag)
    assertEquals("topPortalState", name)
    assertEquals("error", data!!.getString("kind"))
    assertEquals("无法初始化用户中心，请检查通信地址和 Android System WebView。", data.getString("value"))
  }

  // open never reaches LegacyPortalPartition (PortalSite refuses first), so its rule is checked directly: the first
  // partition keeps the shared WebView storage, may claim it again, and any other is refused.
  @Test
  fun firstPartitionKeepsSharedStorage() {
    assertTrue(LegacyPortalPartition.claim(app, "nodex-a"))
    assertTrue(LegacyPortalPartition.claim(app, "nodex-a"))
    assertFalse(LegacyPortalPartition.claim(app, "nodex-b"))
  }
}
