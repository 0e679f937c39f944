package com.cyvofen
// SKELETON
import android.content.Context
object NodexTileState {
  fun requireCurrent(requestId: String): Unit = TODO()
  fun reportStartError(context: Context, requestId: String, message: String): Unit = TODO()
  fun reportError(context: Context, message: String): Unit = TODO()
}
