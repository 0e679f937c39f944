/*
 * Registers the bridge and shortcut-event native modules and the portal view manager with React
 * Native.
 */
package com.cyvofen

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NodexPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    // New module instances are built for each context passed in.
    return listOf(NodexBridge(context), NodexShortcutEvents(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(NodexPortalManager())
}
