/*
 * STAND-IN for React Native's native maps on the device. Arguments.createMap builds a
 * WritableNativeMap, which needs React Native's JNI library; under Robolectric it builds the
 * pure-Java JavaOnlyMap instead. Registered per test class with @Config(shadows = ...).
 */
package com.cyvofen

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArgumentsForJvm {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
