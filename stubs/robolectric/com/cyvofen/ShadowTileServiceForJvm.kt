/*
 * STAND-IN for the status bar service that TileService.startActivityAndCollapse(PendingIntent)
 * (API 34) calls, which Robolectric's ShadowTileService leaves out: it sends the PendingIntent,
 * starting the activity as the system does. Registered with shadows= in robolectric.properties.
 */
package com.cyvofen

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileServiceForJvm : ShadowTileService() {
  @Implementation(minSdk = 34)
  protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
    pendingIntent.send()
  }
}
