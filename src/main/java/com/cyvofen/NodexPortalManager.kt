/*
 * Exposes NodexPortalView to React Native, passing each prop to a setter and delivering portal
 * state events back to JavaScript.
 */
package com.cyvofen

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class NodexPortalManager : SimpleViewManager<NodexPortalView>() {
  override fun getName() = "NodexPortalView"

  override fun createViewInstance(context: ThemedReactContext): NodexPortalView {
    return NodexPortalView(context)
  }

  /**
   * Setters only record values; applyPortalProps runs once after each update batch, when all
   * changed props are set.
   */
  @ReactProp(name = "site")
  fun site(view: NodexPortalView, value: String?) {
    view.siteProp = value
  }

  @ReactProp(name = "userAgent")
  fun userAgent(view: NodexPortalView, value: String?) {
    view.userAgentProp = value
  }

  @ReactProp(name = "dark")
  fun dark(view: NodexPortalView, value: Boolean) {
    view.darkProp = value
  }

  @ReactProp(name = "navigation")
  fun navigate(view: NodexPortalView, value: String?) {
    view.navigationProp = value
  }

  override fun onAfterUpdateTransaction(view: NodexPortalView) {
    super.onAfterUpdateTransaction(view)
    view.applyPortalProps()
  }

  override fun onDropViewInstance(view: NodexPortalView) {
    // The view is disposed before the base class drops it.
    view.dispose()
    super.onDropViewInstance(view)
  }

  /**
   * Native topPortalState events reach JavaScript through the onPortalState prop.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf("topPortalState" to mapOf("registrationName" to "onPortalState"))
}
