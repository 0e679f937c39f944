/*
 * The quick-settings tile. It shows the connection (unavailable while busy, active while
 * connected) and toggles it: a tap while connected stops the VPN; a tap while disconnected opens
 * a tile request for JavaScript, which starts the connection with the app's settings, and opens
 * the app so that JavaScript runs.
 */
package com.cyvofen

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.json.JSONObject

class NodexTileService : TileService() {
  override fun onStartListening() {
    super.onStartListening()
    val tile = qsTile ?: return
    tile.state = when {
      NodexVpnService.busy -> Tile.STATE_UNAVAILABLE
      NodexVpnService.connected -> Tile.STATE_ACTIVE
      else -> Tile.STATE_INACTIVE
    }
    tile.updateTile()
  }

  override fun onClick() {
    super.onClick()
    if (NodexVpnService.connected) {
      NodexVpnService.submit(this, "stop", JSONObject()) {}
      return
    }
    NodexShortcuts.deliver("controlTile", JSONObject().put("requestId", NodexTileState.begin()))
    val launch = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // API 34 refuses the Intent form for apps targeting it; it takes a PendingIntent instead.
    if (Build.VERSION.SDK_INT >= 34) {
      startActivityAndCollapse(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    } else {
      @Suppress("DEPRECATION")
      startActivityAndCollapse(launch)
    }
  }
}
