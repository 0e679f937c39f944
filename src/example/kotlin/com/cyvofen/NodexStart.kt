/*
 * The start example (README): Robolectric starts the application from the manifest, and this class
 * plays the JavaScript host for four calls, printing each answer. Not part of `mvn test`.
 */
package com.cyvofen

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodexStart {
  @Test
  fun start() {
    AndroidKeyStoreStandIn.install()
    val host = BridgeHarness()
    println("application: ${host.app.javaClass.name}")
    println("modules: ${host.modules.map { it.name }}, views: ${NodexPackage().createViewManagers(host.react).map { it.name }}")
    for ((method, payload) in listOf(
      "links.poll" to "{}",
      "storage.set" to """{"key":"profile","value":{"name":"home"}}""",
      "storage.get" to """{"key":"profile"}""",
      "core.start" to """{"profile":"home"}""",
    )) println("$method -> ${host.call(method, payload)}")
  }
}
