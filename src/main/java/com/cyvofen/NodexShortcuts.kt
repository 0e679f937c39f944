/*
 * deliver queues the actions that reach the app outside JavaScript (app shortcuts, the widget's
 * connect button, quick-settings tile requests) and wakes JavaScript through the live
 * NodexShortcutEvents module; take hands them out as a JSON array. Both lock the object, so they
 * may run on different threads.
 */
package com.cyvofen

import org.json.JSONArray
import org.json.JSONObject

// Bounded queue of shortcut actions, drained by take() (mobileShortcuts.take).
object NodexShortcuts {
    private val pending = ArrayDeque<JSONObject>()
    private const val MAX_PENDING = 8

    /**
     * The event module of the current React context; set and cleared by the module itself.
     */
    @Volatile
    internal var events: NodexShortcutEvents? = null

    @Synchronized
    fun take(): JSONArray = JSONArray().also { out ->
        while (pending.isNotEmpty()) out.put(pending.removeFirst())
    }

    /** Queues {"action": action, ...data} for JavaScript and emits the shortcut event. */
    fun deliver(action: String, data: JSONObject = JSONObject()) {
        synchronized(this) {
            // When the queue is full, the oldest action is dropped so that the newest eight survive.
            if (pending.size == MAX_PENDING) pending.removeFirst()
            pending.addLast(JSONObject(data.toString()).put("action", action))
        }
        events?.emit()
    }
}
