package com.cyvofen

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodexWidgetsTest {
  private val harness = BridgeHarness(Robolectric.buildActivity(Activity::class.java).setup().get())
  private val widgets = shadowOf(AppWidgetManager.getInstance(harness.app))

  @Before
  fun clearSharedState() {
    NodexShortcuts.take()
    NodexTileState.failure = null
  }

  private fun text(id: Int, field: Int) = widgets.getViewFor(id).findViewById<TextView>(field).text.toString()

  private fun click(id: Int, field: Int) {
    widgets.getViewFor(id).findViewById<View>(field).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  // Placed widgets render what JavaScript sends; their buttons reach the core and JavaScript.
  @Test
  fun widgetsRenderLabelsAndTheirButtonsReachCoreAndJavaScript() {
    val medium = widgets.createWidget(NodexMediumWidget::class.java, R.layout.nodex_widget_medium)
    val small = widgets.createWidget(NodexSmallWidget::class.java, R.layout.nodex_widget_small)
    val labels = """{"profile":"Home","node":"Tokyo 01","mode":"rule","quotaUp":2048,"quotaRemaining":1048576}"""
    assertEquals(true, harness.call("mobileShortcuts.widgets", labels).getBoolean("ok"))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(
      listOf("未连接", "Home", "Tokyo 01", "连接", "↑ --", "已用上传 2.0 kB", "", "剩余流量 1.0 MB"),
      listOf(R.id.widget_state, R.id.widget_profile, R.id.widget_node, R.id.widget_power, R.id.widget_up,
        R.id.widget_amount_up, R.id.widget_amount_down, R.id.widget_remaining).map { text(medium, it) },
    )
    assertEquals(listOf("规则", "余 1.0 MB"), listOf(text(small, R.id.widget_mode), text(small, R.id.widget_remaining)))

    // The small widget's mode button switches rule -> global in the core, and the label follows.
    click(small, R.id.widget_mode)
    val deadline = System.nanoTime() + 10_000_000_000
    while (text(small, R.id.widget_mode) != "全局") {
      check(System.nanoTime() < deadline) { "mode not switched" }
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertEquals("global", NodexRuntime.requireOk(NodexRuntime.invoke(harness.app, "core.snapshot")).getString("mode"))
    // The medium widget's direct button goes the same way.
    click(medium, R.id.widget_direct)
    while (NodexRuntime.requireOk(NodexRuntime.invoke(harness.app, "core.snapshot")).getString("mode") != "direct") {
      check(System.nanoTime() < deadline) { "mode not switched" }
      Thread.sleep(5)
    }

    // Power while disconnected asks JavaScript to connect (no React instance runs: no event, no crash).
    click(medium, R.id.widget_power)
    assertEquals("""[{"action":"connect"}]""", harness.call("mobileShortcuts.take").getJSONArray("data").toString())
    assertEquals(0, harness.call("mobileShortcuts.take").getJSONArray("data").length())

    // A node JavaScript sends as null shows the "no node" text.
    harness.call("mobileShortcuts.widgets", """{"profile":"Home","node":null}""")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("未选择节点", text(medium, R.id.widget_node))

    // A failure JavaScript reports is shown as the state.
    harness.call("mobileWidget.failure", """{"message":"节点超时"}""")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("操作失败：节点超时", text(medium, R.id.widget_state))
    NodexTileState.failure = null
  }
}
