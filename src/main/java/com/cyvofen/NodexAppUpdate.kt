/*
 * Installs an APK update through Android's PackageInstaller and resolves a React Native promise
 * with the outcome. commit copies the file into a new session, stores the promise in outcomes
 * under the session id, and commits with a broadcast aimed at NodexUpdateResultReceiver; receive
 * maps the returned status to finish. A confirmation screen requested by Android waits in
 * confirmation until a foreground activity exists, so resume and pause must follow the activity
 * lifecycle.
 */
package com.cyvofen

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.content.IntentCompat
import com.facebook.react.bridge.Promise
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object NodexAppUpdate {
  const val RESULT_ACTION = "com.cyvofen.UPDATE_RESULT"
  /**
   * Extra that carries the session id back in the result intent.
   */
  private const val SESSION_ID = "com.cyvofen.UPDATE_SESSION"

  /**
   * Holds each promise from just before session commit until finish removes it, so a promise is
   * resolved at most once.
   */
  private val outcomes = ConcurrentHashMap<Int, Promise>()
  /**
   * Only one confirmation waits here; a newer one replaces an unlaunched older one.
   */
  private var confirmation: Confirmation? = null
  private var foreground: Activity? = null

  fun commit(context: Context, file: File, automatic: Boolean, outcome: Promise) {
    val installer = context.packageManager.packageInstaller
    val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    parameters.setAppPackageName(context.packageName)
    parameters.setSize(file.length())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Only Android 12 and later accept this hint; older releases may still answer with
      // STATUS_PENDING_USER_ACTION.
      parameters.setRequireUserAction(
        if (automatic) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
        else PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
      )
    }

    val sessionId = try {
      installer.createSession(parameters)
    } catch (exception: Exception) {
      throw BridgeFailure("UPDATE_INSTALL_FAILED", "无法创建 Android 更新安装会话")
    }

    try {
      installer.openSession(sessionId).use { session ->
        session.openWrite("base.apk", 0, file.length()).use { output ->
          file.inputStream().use { input -> input.copyTo(output) }
          session.fsync(output)
        }
        val callback = Intent(context, NodexUpdateResultReceiver::class.java)
          .setAction(RESULT_ACTION)
          .putExtra(SESSION_ID, sessionId)
        // The session id as request code keeps sessions' PendingIntents apart under
        // FLAG_UPDATE_CURRENT, and FLAG_MUTABLE lets the installer add its status extras.
        val flags =
          PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pending =
          PendingIntent.getBroadcast(context, sessionId, callback, flags)
        // Stored before commit so an early result broadcast still finds its promise.
        outcomes[sessionId] = outcome
        session.commit(pending.intentSender)
      }
    } catch (exception: Exception) {
      // On failure the promise is dropped unresolved and the error is thrown to the caller
      // instead.
      outcomes.remove(sessionId)
      runCatching { installer.abandonSession(sessionId) }
      throw BridgeFailure("UPDATE_INSTALL_FAILED", "无法向 Android 提交更新安装")
    }
  }

  fun resume(activity: Activity) {
    foreground = activity
    showConfirmation()
  }

  fun pause(activity: Activity) {
    if (foreground === activity) {
      foreground = null
    }
  }

  fun receive(context: Context, result: Intent) {
    val sessionId = result.getIntExtra(SESSION_ID, -1)
    if (sessionId < 0) {
      return
    }
    when (result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_SUCCESS -> finish(sessionId)
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // A missing or unreadable confirmation intent abandons the session and fails the promise.
        val intent = runCatching {
          IntentCompat.getParcelableExtra(
            result,
            Intent.EXTRA_INTENT,
            Intent::class.java,
          )
        }.getOrNull()
        if (intent == null) {
          failConfirmation(
            context,
            sessionId,
            BridgeFailure("UPDATE_INSTALL_FAILED", "Android 未提供安装确认界面"),
          )
        } else {
          confirmation = Confirmation(sessionId, intent)
          showConfirmation()
        }
      }
      PackageInstaller.STATUS_FAILURE_ABORTED -> {
        finish(sessionId, BridgeFailure("UPDATE_INSTALL_CANCELLED", "更新安装已取消"))
      }
      else -> {
        finish(sessionId, BridgeFailure("UPDATE_INSTALL_FAILED", "Android 未能完成更新安装"))
      }
    }
  }

  private fun showConfirmation() {
    val activity = foreground ?: return
    val pending = confirmation ?: return
    // Cleared before launching so a later resume cannot start the same screen twice.
    confirmation = null
    runCatching {
      activity.startActivity(pending.intent)
    }.onFailure { exception ->
      Log.w("NodexAppUpdate", "无法打开 Android 更新确认界面", exception)
      failConfirmation(
        activity,
        pending.sessionId,
        BridgeFailure("UPDATE_INSTALL_FAILED", "无法打开 Android 更新确认界面"),
      )
    }
  }

  private fun failConfirmation(context: Context, sessionId: Int, error: BridgeFailure) {
    runCatching {
      context.packageManager.packageInstaller.abandonSession(sessionId)
    }
    finish(sessionId, error)
  }

  private fun finish(sessionId: Int, error: BridgeFailure? = null) {
    // A finished session's waiting confirmation must not be launched afterwards.
    if (confirmation?.sessionId == sessionId) {
      confirmation = null
    }
    val outcome = outcomes.remove(sessionId) ?: return
    if (error == null) {
      // Success and failure both resolve the promise; the error travels inside the failure
      // payload.
      outcome.resolve(NodexRuntime.success(JSONObject().put("started", true)))
    } else {
      outcome.resolve(NodexRuntime.failure(error))
    }
  }

  private data class Confirmation(
    val sessionId: Int,
    val intent: Intent,
  )
}
