/*
 * Receives the PackageInstaller result that NodexAppUpdate.commit asked for (its PendingIntent
 * names this receiver; the manifest entry is not exported) and hands it to NodexAppUpdate.receive.
 */
package com.cyvofen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NodexUpdateResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    NodexAppUpdate.receive(context, intent)
  }
}
