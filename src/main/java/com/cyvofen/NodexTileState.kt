/*
 * The quick-settings tile's start request and the last failure that the widgets show. A tap on
 * the tile while disconnected opens a request (NodexTileService); JavaScript answers it with
 * core.start carrying its id (checked by requireCurrent), then controlTile.finish or
 * controlTile.failure, which end it. Only the latest request is current.
 */
package com.cyvofen

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import java.util.UUID

object NodexTileState {
  /** Last failure reported for display by widgets and tile; null when none. */
  @Volatile internal var failure: String? = null
  /** Id of the open tile request; null when none. */
  @Volatile internal var requestId: String? = null
    private set

  internal fun begin(): String = UUID.randomUUID().toString().also { requestId = it }

  fun requireCurrent(requestId: String) {
    if (requestId != this.requestId) throw BridgeFailure("TILE_REQUEST_STALE", "快捷开关请求已失效，请重新点按")
  }

  internal fun finish(requestId: String) {
    if (requestId == this.requestId) this.requestId = null
  }

  fun reportStartError(context: Context, requestId: String, message: String) {
    requireCurrent(requestId)
    finish(requestId)
    reportError(context, message)
  }

  fun reportError(context: Context, message: String) {
    failure = message.ifBlank { "操作失败" }
    NodexWidgets.refreshInstances()
    TileService.requestListeningState(context, ComponentName(context, NodexTileService::class.java))
  }
}
