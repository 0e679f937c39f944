/*
 * Lets tests call NodexBridge methods the way JavaScript would and wait for their answers. The
 * modules come from NodexPackage on a React context that is resumed with the given activity. start
 * hands a fresh Answer's promise to bridge.invoke, and call also blocks until that promise
 * settles.
 */
package com.cyvofen

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the JavaScript host: NodexPackage's modules on a BridgeReactContext, answers awaited. */
class BridgeHarness(activity: Activity? = null) {
  val app = RuntimeEnvironment.getApplication()
  /**
   * onHostResume runs only when an activity is given; otherwise the context has no resumed host.
   */
  val react = BridgeReactContext(app).apply { activity?.let { onHostResume(it) } }
  val modules = NodexPackage().createNativeModules(react)
  val bridge = modules.filterIsInstance<NodexBridge>().single()

  /** A promise handed to the bridge; await pumps the main looper until it is resolved. */
  class Answer {
    private val latch = CountDownLatch(1)
    @Volatile private var value: Any? = null
    // Resolve and reject both store their first argument and release the latch, so await returns
    // either kind of answer.
    val promise = PromiseImpl({ args -> value = args.firstOrNull(); latch.countDown() }, { args -> value = args.firstOrNull(); latch.countDown() })

    fun await(): JSONObject {
      val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
      // The test pumps the main looper between 5 ms waits so that answers posted to it can run,
      // and the check fails after 20 seconds.
      while (!latch.await(5, TimeUnit.MILLISECONDS)) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.nanoTime() < deadline) { "promise not resolved" }
      }
      // The cast fails for any answer that is not a JSON string.
      return JSONObject(value as String)
    }
  }

  fun start(method: String, payload: String = "{}") = Answer().also { bridge.invoke(method, payload, it.promise) }

  fun call(method: String, payload: String = "{}"): JSONObject = start(method, payload).await()
}
