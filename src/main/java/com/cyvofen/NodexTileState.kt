package com.cyvofen
// SKELETON
import android.content.Context
object NodexTileState {
  /** Last failure reported for display by widgets and tile; null when none. */
  @Volatile internal var failure: String? = null
  fun requireCurrent(requestId: String): Unit = TODO()
  fun reportStartError(context: Context, requestId: String, message: String): Unit = TODO()
  fun reportError(context: Context, message: String): Unit = TODO()
}
