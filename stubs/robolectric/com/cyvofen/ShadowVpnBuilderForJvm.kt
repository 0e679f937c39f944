/*
 * STAND-IN for the device's VPN and package services behind VpnService.Builder, which Robolectric
 * leaves out (verifyApp finds no package service, establish returns null). verifyApp asks the
 * application's package manager, so an app that is not installed is refused as on a device;
 * establish hands out a descriptor standing for the kernel's TUN: its number is fixed and closing
 * it releases nothing (ParcelFileDescriptor's own getFd and close need java.io opened to
 * reflection on Java 17). The app lists of the last established builder are kept for tests.
 * Registered with shadows= in robolectric.properties.
 */
package com.cyvofen

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilderForJvm {
  @RealObject private lateinit var builder: VpnService.Builder

  @Implementation
  protected fun verifyApp(packageName: String) {
    RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
  }

  @Implementation
  protected fun establish(): ParcelFileDescriptor {
    val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
    allowed = ReflectionHelpers.getField(config, "allowedApplications")
    disallowed = ReflectionHelpers.getField(config, "disallowedApplications")
    val file = File.createTempFile("nodex-tun", null).apply { deleteOnExit() }
    return object : ParcelFileDescriptor(open(file, MODE_READ_WRITE)) {
      override fun getFd() = 3
      override fun close() {}
    }
  }

  companion object {
    @Volatile var allowed: List<String>? = null
    @Volatile var disallowed: List<String>? = null
  }
}
