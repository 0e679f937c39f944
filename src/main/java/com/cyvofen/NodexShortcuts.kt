package com.cyvofen
// SKELETON
import org.json.JSONArray
import org.json.JSONObject
object NodexShortcuts {
  fun take(): JSONArray = JSONArray()
  /** Queues {"action": action, ...data} for JavaScript and emits the shortcut event. */
  fun deliver(action: String, data: JSONObject = JSONObject()) {}
}
