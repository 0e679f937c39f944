/*
 * Builds the JSON answers that every bridge request resolves with, calls the proxy core and owns
 * the executors that blocking bridge work runs on. Answers are {"ok":true,"data":...} or
 * {"ok":false,"error":{"code":...,"message":...}}.
 */
package com.cyvofen

import android.content.Context
import io.nodex.core.mobile.Mobile
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import org.json.JSONObject

object NodexRuntime {
    val worker: ExecutorService = Executors.newFixedThreadPool(4, daemon("nodex-worker"))
    val delayWorker: ExecutorService = Executors.newFixedThreadPool(4, daemon("nodex-delay"))
    val observationWorker: ExecutorService = Executors.newSingleThreadExecutor(daemon("nodex-observation"))

    /**
     * The home folder last handed to the core; the core is told its home once per folder.
     */
    private var home: String? = null

    internal fun daemon(name: String) = ThreadFactory { task ->
        Thread(task, name).apply { isDaemon = true }
    }

    fun success(data: Any? = null): String =
        JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL).toString()

    // Only a BridgeFailure keeps its own code; anything else is reported under one generic code.
    fun failure(error: Throwable): String {
        val failure = error as? BridgeFailure ?: BridgeFailure("NATIVE_FAILURE", error.message ?: "原生操作失败")
        return JSONObject()
            .put("ok", false)
            .put("error", JSONObject().put("code", failure.code).put("message", failure.message.orEmpty()))
            .toString()
    }

    fun invoke(context: Context, method: String, payload: String = "{}"): String {
        val folder = File(context.filesDir, "mihomo").absolutePath
        synchronized(this) {
            if (home != folder) {
                requireOk(Mobile.invoke("core.init", JSONObject().put("home", folder).toString()))
                home = folder
            }
        }
        return Mobile.invoke(method, payload)
    }

    // Returns the data object of an ok answer, or throws the answer's error as a BridgeFailure.
    fun requireOk(response: String): JSONObject {
        val body = try {
            JSONObject(response)
        } catch (_: Exception) {
            throw BridgeFailure("CORE_INVALID_RESPONSE", "核心返回了无效结果")
        }
        if (body.optBoolean("ok")) return body.optJSONObject("data") ?: JSONObject()
        val error = body.optJSONObject("error")
        throw BridgeFailure(error?.optString("code")?.ifEmpty { null } ?: "CORE_FAILURE", error?.optString("message").orEmpty())
    }
}
