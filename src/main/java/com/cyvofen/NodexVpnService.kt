package com.cyvofen
// SKELETON
import android.content.Context
import android.net.VpnService
import org.json.JSONObject
class NodexVpnService : VpnService() {
  companion object {
    /** Core running with the TUN attached (widgets and tile render it). */
    internal val connected: Boolean get() = false
    /** A submitted action or core change is in flight. */
    internal val busy: Boolean get() = false
    fun submit(context: Context, action: String, payload: JSONObject, callback: (String) -> Unit): Unit = TODO()
    fun mutateCore(context: Context, method: String, payloadJSON: String, callback: (String) -> Unit) {
      NodexRuntime.worker.execute { callback(try { NodexRuntime.invoke(context, method, payloadJSON) } catch (e: Throwable) { NodexRuntime.failure(e) }) }
    }
    fun saveAppAccess(context: Context, payload: JSONObject, callback: (String) -> Unit): Unit = TODO()
    fun publicSnapshot(response: String): String = TODO()
    fun finishTileTask(requestId: String): Unit = TODO()
    fun refreshTileConnection() {}
  }
}
