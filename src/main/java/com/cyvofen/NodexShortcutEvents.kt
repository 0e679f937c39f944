package com.cyvofen
// SKELETON
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
class NodexShortcutEvents(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) { override fun getName() = "NodexShortcutEvents" }
