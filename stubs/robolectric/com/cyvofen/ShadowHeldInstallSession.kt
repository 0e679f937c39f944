/*
 * STAND-IN for Android's package installer session. Robolectric's own session answers commit at
 * once with a result that carries no EXTRA_STATUS, which no device sends; this one only keeps the
 * status receiver, so a test answers it as the system would (success, or pending user action with
 * the confirmation intent). Registered per test class with @Config(shadows = ...).
 */
package com.cyvofen

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class ShadowHeldInstallSession : ShadowPackageInstaller.ShadowSession() {
  @Implementation
  override fun commit(statusReceiver: IntentSender) {
    committed = statusReceiver
  }

  companion object {
    /** The status receiver of the last committed session. */
    @Volatile @JvmStatic var committed: IntentSender? = null
  }
}
