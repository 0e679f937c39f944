package com.cyvofen
// SKELETON
import android.content.Context
import android.net.VpnService
import org.json.JSONObject
class NodexVpnService : VpnService() {
  companion object {
    fun submit(context: Context, action: String, payload: JSONObject, callback: (String) -> Unit): Unit = TODO()
    fun mutateCore(context: Context, method: String, payloadJSON: String, callback: (String) -> Unit): Unit = TODO()
    fun saveAppAccess(context: Context, payload: JSONObject, callback: (String) -> Unit): Unit = TODO()
    fun publicSnapshot(response: String): String = TODO()
    fun finishTileTask(requestId: String): Unit = TODO()
    fun refreshTileConnection(): Unit = TODO()
  }
}
