/*
 * STAND-IN for the proxy core io.nodex.core.mobile.Mobile, a Go library that can't be had here.
 * It proxies no traffic: it keeps the core's state in memory (running, TUN, mode, selections,
 * rules) and its settings under the home folder that NodexRuntime hands it with core.init, and
 * answers each method the app sends with {"ok":true,"data":...} or {"ok":false,"error":...}.
 * HTTPS debugging (mitm.*) lives in MobileMitm beside it. Any other method is UNKNOWN_METHOD.
 */
package io.nodex.core.mobile

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object Mobile {
  internal class CoreError(val code: String, message: String) : Exception(message)

  private var home = File(System.getProperty("java.io.tmpdir"), "nodex-core")
  private var state = JSONObject()
  private var settings = JSONObject()
  private val log = mutableListOf<String>()

  @JvmStatic
  @Synchronized
  fun invoke(method: String, json: String): String = try {
    val payload = try { JSONObject(json) } catch (_: Exception) { throw CoreError("INVALID_REQUEST", "payload is not a JSON object") }
    val data = handle(method, payload)
    log.add("$method ok")
    JSONObject().put("ok", true).put("data", data).toString()
  } catch (error: CoreError) {
    log.add("$method ${error.code}")
    JSONObject().put("ok", false).put("error", JSONObject().put("code", error.code).put("message", error.message)).toString()
  }

  private fun handle(method: String, payload: JSONObject): Any = when (method) {
    "core.init" -> {
      home = File(payload.getString("home")).apply { mkdirs() }
      state = JSONObject().put("running", false).put("tun", false).put("mode", "rule")
        .put("lan", false).put("selected", JSONObject()).put("rules", JSONArray())
        .put("traffic", JSONObject().put("up", 0).put("down", 0).put("upTotal", 0).put("downTotal", 0))
      settings = File(home, "settings.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
      log.clear()
      MobileMitm.reset(home)
      JSONObject().put("home", home.path)
    }
    "core.start" -> state.put("running", true).put("config", payload).put("tun", false).let { snapshot() }
    "core.stop" -> state.put("running", false).put("tun", false).let { snapshot() }
    "core.tun" -> {
      // A descriptor attaches the TUN to the running core; no descriptor detaches it.
      if (payload.has("fd")) {
        if (!state.getBoolean("running")) throw CoreError("CORE_NOT_RUNNING", "core is not running")
        if (payload.getInt("fd") < 0) throw CoreError("INVALID_TUN", "invalid TUN descriptor")
        state.put("tun", true).put("tunFd", payload.getInt("fd"))
      } else state.put("tun", false).remove("tunFd")
      snapshot()
    }
    "core.mode" -> payload.getString("mode").let {
      if (it !in setOf("rule", "global", "direct")) throw CoreError("INVALID_MODE", "unknown mode $it")
      state.put("mode", it)
      snapshot()
    }
    "core.select" -> state.getJSONObject("selected").put(payload.getString("group"), payload.getString("name")).let { snapshot() }
    "core.lan" -> state.put("lan", payload.getBoolean("enabled")).let { snapshot() }
    "core.snapshot" -> snapshot()
    "core.rules.set" -> state.put("rules", payload.getJSONArray("rules")).let { JSONObject().put("rules", state.getJSONArray("rules")) }
    "core.rules.get" -> JSONObject().put("rules", state.getJSONArray("rules"))
    "settings.sync" -> saveSettings(payload)
    "settings.set" -> saveSettings(JSONObject(settings.toString()).also { merged -> payload.keys().forEach { merged.put(it, payload.get(it)) } })
    "settings.get" -> settings
    // Routes the settings hold as "address/prefix" texts, or the default routes when none.
    "core.tunRoutes" -> JSONObject().put("routes", JSONArray().also { routes ->
      val held = settings.optJSONArray("tunRoutes")?.let { list -> (0 until list.length()).map { list.getString(it) } }
      (held?.takeIf { it.isNotEmpty() } ?: listOf("0.0.0.0/0", "::/0")).forEach {
        routes.put(JSONObject().put("address", it.substringBefore('/')).put("prefixLength", it.substringAfter('/').toInt()))
      }
    })
    "traffic.get" -> state.getJSONObject("traffic")
    "traffic.clear" -> state.getJSONObject("traffic").put("upTotal", 0).put("downTotal", 0)
    "traffic.retention" -> state.put("retention", payload.optInt("days", 30)).let { JSONObject().put("days", state.getInt("retention")) }
    "logs.get" -> JSONObject().put("lines", JSONArray(log))
    "logs.clear" -> log.clear().let { JSONObject() }
    "diagnostics.get" -> snapshot().put("home", home.path).put("core", "stand-in")
    "startup.get" -> JSONObject().put("enabled", settings.optBoolean("startup"))
    "startup.set" -> saveSettings(settings.put("startup", payload.getBoolean("enabled")))
    "updates.prepareInstall" -> {
      val apk = File(home, "updates").listFiles { file -> file.isFile && file.extension.equals("apk", true) }
        ?.maxByOrNull { it.lastModified() } ?: throw CoreError("UPDATE_NOT_READY", "no downloaded update")
      val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
      JSONObject().put("path", apk.path).put("sha256", digest).put("size", apk.length()).put("verified", true)
    }
    in MobileMitm.methods -> MobileMitm.invoke(method, payload)
    in passThrough -> JSONObject().put("method", method).put("running", state.getBoolean("running"))
    else -> throw CoreError("UNKNOWN_METHOD", "unknown method $method")
  }

  /**
   * Methods the app forwards whose answers it does not read: the stand-in has no network,
   * subscriptions or resources behind them, so it only acknowledges them.
   */
  private val passThrough = setOf(
    "core.validate", "core.delay", "core.previewDelay", "core.nodeDiagnosis", "core.diagnosisProgress",
    "core.egress", "core.subscriptionDownload", "core.services", "core.systemProxy", "core.connectionPage",
    "core.closeConnection", "core.rules.trace", "core.rules.script", "core.rules.scriptSyntax", "records.get",
    "updates.check", "updates.download", "updates.progress", "resources.list", "resources.update",
    "resources.prepareRule", "resources.ruleStatus", "resources.ruleContents", "dns.query", "dns.records", "dns.clear",
  )

  private fun snapshot() = JSONObject()
    .put("running", state.getBoolean("running"))
    .put("tun", state.getBoolean("tun"))
    .put("mode", state.getString("mode"))
    .put("lan", state.getBoolean("lan"))
    .put("selected", state.getJSONObject("selected"))
    .put("traffic", state.getJSONObject("traffic"))

  private fun saveSettings(value: JSONObject): JSONObject {
    settings = value
    File(home, "settings.json").writeText(value.toString())
    return settings
  }
}
