/*
 * Native module that hands the app shortcuts of xml/nodex_shortcuts (action com.cyvofen.SHORTCUT,
 * extra com.cyvofen.extra.SHORTCUT) to NodexShortcuts: from the current activity's intent when the
 * module starts or the host resumes, and from every new intent. While a React instance runs, each
 * queued action is announced to JavaScript with the device event "nodexShortcut"; JavaScript then
 * drains the queue with mobileShortcuts.take.
 */
package com.cyvofen

import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NodexShortcutEvents(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {
    override fun getName() = "NodexShortcutEvents"

    /**
     * ReactActivity hands onNewIntent to the React context, which passes it on here.
     */
    private val activityListener = object : BaseActivityEventListener() {
        override fun onNewIntent(intent: Intent) = receive(intent)
    }

    init {
        context.addActivityEventListener(activityListener)
        context.addLifecycleEventListener(this)
        NodexShortcuts.events = this
    }

    // Registered while the host is already resumed, the listener gets onHostResume at once, so
    // the launch intent is read when the module starts as well as on every later resume.
    override fun onHostResume() = receive(context.currentActivity?.intent)

    override fun onHostPause() {}

    override fun onHostDestroy() {}

    /**
     * NativeEventEmitter on the JavaScript side calls these two; the event needs no bookkeeping here.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Double) {}

    private fun receive(intent: Intent?) {
        if (intent?.action != ACTION) return
        val shortcut = intent.getStringExtra(EXTRA) ?: return
        // The extra is removed so that the same intent, read again on resume, is not queued twice.
        intent.removeExtra(EXTRA)
        // Only the shortcuts the app declares are taken; tile requests come through NodexShortcuts.
        if (shortcut in SHORTCUTS) NodexShortcuts.deliver(shortcut)
    }

    /**
     * Called by NodexShortcuts.deliver. Without a running React instance getJSModule throws (a
     * BridgeReactContext with no CatalystInstance, or a reload), so the event is skipped and the
     * queue keeps the action for mobileShortcuts.take.
     */
    internal fun emit() {
        if (context.hasActiveReactInstance()) context.emitDeviceEvent(EVENT)
    }

    override fun invalidate() {
        context.removeActivityEventListener(activityListener)
        context.removeLifecycleEventListener(this)
        if (NodexShortcuts.events === this) NodexShortcuts.events = null
        super.invalidate()
    }

    companion object {
        private const val ACTION = "com.cyvofen.SHORTCUT"
        private const val EXTRA = "com.cyvofen.extra.SHORTCUT"
        private const val EVENT = "nodexShortcut"
        private val SHORTCUTS = setOf("connect", "disconnect", "scan", "more")
    }
}
