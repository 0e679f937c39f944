/*
 * Checks that the manifest's application starts under test and that NodexPackage hands out its
 * native modules and view managers by name and in order.
 */
package com.cyvofen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  // Robolectric creates the manifest's application and runs its onCreate before the test starts.
  @Test
  fun applicationStartsAndPackageHandsOverModules() {
    val harness = BridgeHarness()
    assertEquals(MainApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
    // The list must match exactly, so adding, removing or reordering a module fails this test.
    assertEquals(listOf("NodexBridge", "NodexShortcutEvents"), harness.modules.map { it.name })
    assertEquals(listOf("NodexPortalView"), NodexPackage().createViewManagers(harness.react).map { it.name })
  }
}
