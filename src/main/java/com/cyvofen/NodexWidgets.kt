package com.cyvofen
// SKELETON
import android.app.Application
import android.content.Context
import org.json.JSONObject
object NodexWidgets {
  fun initialize(app: Application) {}
  fun refreshInstances() {}
  fun perform(action: String?): Boolean = TODO()
  fun saveLabels(context: Context, payload: JSONObject): Unit = TODO()
  fun requestSample(): Unit = TODO()
}
