/*
 * Hosts the React Native component "Nodex" in a single activity. Every incoming intent goes to
 * PendingLinks, and NodexAppUpdate gets resume and pause calls that follow the activity lifecycle.
 * The navigation bar style depends on the Android version.
 */
package com.cyvofen

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before super.onCreate so it takes effect for this activity.
    setTheme(R.style.AppTheme)
    // The launch intent reaches PendingLinks before super.onCreate, which is where ReactActivity
    // sets up its delegate.
    PendingLinks.receive(intent)
    super.onCreate(savedInstanceState)
    configureNavigationBar()
  }

  private fun configureNavigationBar() {
    // API 29 and up only turn off contrast enforcement, and 26 to 28 use a transparent bar. Older
    // versions get black at alpha 128 of 255, about half opacity.
    if (Build.VERSION.SDK_INT >= 29) {
      window.isNavigationBarContrastEnforced = false
      return
    }
    if (Build.VERSION.SDK_INT >= 26) {
      window.navigationBarColor = Color.TRANSPARENT
      return
    }
    @Suppress("DEPRECATION")
    window.navigationBarColor = Color.argb(128, 0, 0, 0)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this intent instead of the launch intent.
    setIntent(intent)
    PendingLinks.receive(intent)
  }

  override fun onPostResume() {
    super.onPostResume()
    NodexAppUpdate.resume(this)
  }

  override fun onPause() {
    // NodexAppUpdate is paused before super.onPause, mirroring the resume call made after
    // super.onPostResume.
    NodexAppUpdate.pause(this)
    super.onPause()
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "Nodex"

  /**
   * Returns a [DefaultReactActivityDelegate] with Fabric enabled according to
   * [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
