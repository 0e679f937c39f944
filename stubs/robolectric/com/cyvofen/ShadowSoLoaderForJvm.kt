/*
 * STAND-IN for React Native's native loader on the device. SoLoader can't load .so files on the
 * JVM, so under Robolectric it loads nothing, and React Native's feature flags switch to
 * react-android's pure-JVM accessor. Registered with shadows= in robolectric.properties.
 */
package com.cyvofen

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoaderForJvm {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping) { ReactNativeFeatureFlagsForTests.setUp() }
    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
    @JvmStatic @Implementation fun loadLibrary(name: String, flags: Int): Boolean = true
  }
}
