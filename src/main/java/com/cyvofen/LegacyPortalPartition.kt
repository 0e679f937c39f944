/*
 * Without WebView multi-profile support every portal shares the one default WebView storage
 * (cookies, local storage). The first partition that claims it keeps it for good; the choice is
 * saved in shared preferences so it survives restarts.
 */
package com.cyvofen

import android.content.Context

object LegacyPortalPartition {
  private const val PREFERENCES = "nodex_portal"
  private const val OWNER = "legacyPartition"

  /**
   * True when partition owns the shared storage, either already or by this first claim.
   */
  @Synchronized
  fun claim(context: Context, partition: String): Boolean {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val owner = preferences.getString(OWNER, null)
    if (owner == null) {
      // commit rather than apply: the claim must be on disk before the WebView stores anything.
      return preferences.edit().putString(OWNER, partition).commit()
    }
    return owner == partition
  }
}
