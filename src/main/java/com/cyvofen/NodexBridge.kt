/*
 * Exposes one React Native method that routes named requests from JavaScript to the VPN service,
 * the core runtime, storage, file pickers and other Android system screens. Every request is
 * answered by resolving the promise with a NodexRuntime success or failure value, never by
 * rejecting it. Flows that need a system screen work in three steps: they park their promise in
 * one of the pending fields, launch an activity with a request code from the companion object, and
 * activityListener finishes them when the matching result arrives. The pending fields are set on
 * the UI thread and double as busy flags. Blocking reads, writes and runtime calls run on
 * NodexRuntime executors, and invalidate settles anything still parked.
 */
package com.cyvofen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Debug
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.PermissionAwareActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Bridge module that owns the pending system-screen state for one React context; the listener
 * registered in init is removed again in invalidate.
 */
class NodexBridge(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Module name under which JavaScript finds this bridge.
     */
    override fun getName(): String = "NodexBridge"

    /**
     * Single entry point for all requests: method picks the handler and payloadJSON carries its
     * arguments. Failures are resolved as failure values so JavaScript always gets an answer on
     * the same promise.
     */
    @ReactMethod
    fun invoke(method: String, payloadJSON: String, promise: Promise) {
        // The cap counts characters of the raw JSON string, checked before parsing: 12 * 1024 *
        // 1024 = 12582912 characters for ordinary calls. Backup export and background restore get
        // larger caps because they carry whole file contents.
        val maximumPayload = when (method) {
            "configBackup.exportFile" -> 48 * 1024 * 1024
            "configBackup.writeBackground" -> 16 * 1024 * 1024
            else -> 12 * 1024 * 1024
        }
        // Rejecting by length first avoids building a JSONObject from an oversized string.
        if (payloadJSON.length > maximumPayload) {
            promise.resolve(NodexRuntime.failure(BridgeFailure("REQUEST_TOO_LARGE", "原生请求超过大小限制")))
            return
        }
        // Only a JSON object is accepted; an array or bare value makes the JSONObject constructor
        // throw and the request fails with INVALID_REQUEST.
        val payload = try {
            JSONObject(payloadJSON)
        } catch (_: Exception) {
            promise.resolve(NodexRuntime.failure(BridgeFailure("INVALID_REQUEST", "请求必须是 JSON 对象")))
            return
        }
        when (method) {
            "core.start" -> if (payload.optString("refreshRevision").isNotEmpty()) {
                NodexVpnService.submit(context, "start", payload, promise::resolve)
            } else prepareVpn("start", payload, promise)
            "core.stop" -> NodexVpnService.submit(context, "stop", payload, promise::resolve)
            "core.tun" -> if (payload.has("enabled") && payload.opt("enabled") is Boolean) {
                // Attaching the tunnel needs VPN consent, so it goes through prepareVpn. Detaching
                // needs no consent and is submitted directly.
                if (payload.optBoolean("enabled")) prepareVpn("attachTun", payload, promise)
                else NodexVpnService.submit(context, "detachTun", payload, promise::resolve)
            } else promise.resolve(NodexRuntime.failure(BridgeFailure("INVALID_REQUEST", "缺少有效 enabled 开关")))
            "core.mode", "core.select", "core.lan", "settings.sync", "settings.set", "core.rules.set" ->
                NodexVpnService.mutateCore(context, method, payloadJSON, promise::resolve)
            "appAccess.save" -> NodexVpnService.saveAppAccess(context, payload, promise::resolve)
            "platform.openUrl" -> UiThreadUtil.runOnUiThread {
                try {
                    // allowHttp only counts when it is the boolean true; any other value keeps the
                    // HTTPS-only rule in openUrl.
                    openUrl(payload.getString("url"), payload.opt("allowHttp") == true)
                    promise.resolve(NodexRuntime.success(JSONObject().put("opened", true)))
                } catch (error: Throwable) {
                    promise.resolve(NodexRuntime.failure(error))
                }
            }
            "profiles.scanQr" -> scanSubscription(promise)
            "files.pick" -> pickFile(promise, background = false, script = payload.optString("kind") == "script")
            "appearance.background.pick" -> pickFile(promise, background = true)
            "configBackup.importFile" -> pickBackup(promise, null)
            "configBackup.exportFile" -> {
                // Encoding the content happens off the caller's thread; pickBackup then hops to
                // the UI thread to show the save dialog.
                NodexRuntime.worker.execute {
                    val data = (payload.opt("content") as? String)?.toByteArray(Charsets.UTF_8)
                    // The real limit is on UTF-8 bytes, not characters. For example, 6 million CJK
                    // characters fit under the 48 MiB request cap but encode to about 18 million
                    // bytes and are rejected here. Empty or non-string content is also refused.
                    if (data == null || data.isEmpty() || data.size > MAX_BACKUP_BYTES) {
                        promise.resolve(NodexRuntime.failure(BridgeFailure("BACKUP_SIZE", "配置备份必须是大小不超过 16 MiB 的 UTF-8 文本")))
                    } else pickBackup(promise, data)
                }
            }
            else -> {
                // Delay probes and frequent polling get their own executors so they don't queue behind other work
                val executor =
                    if (method == "core.previewDelay" || method == "core.delay") NodexRuntime.delayWorker
                    else if (
                        method == "mobileShortcuts.take" ||
                        method == "mobileShortcuts.widgets" ||
                        method == "core.snapshot" ||
                        method == "updates.progress" ||
                        method == "links.poll"
                    ) NodexRuntime.observationWorker
                    else NodexRuntime.worker
                // Each branch below builds the response value. Any exception, including a missing
                // key from getString, falls through to the catch and becomes a failure value.
                executor.execute {
                try {
                    promise.resolve(
                        when (method) {
                            "storage.get" -> NodexRuntime.success(JSONObject().put("value", store.get(payload.getString("key")) ?: JSONObject.NULL))
                            "storage.set" -> {
                                store.set(payload.getString("key"), payload.get("value"))
                                NodexRuntime.success(JSONObject().put("saved", true))
                            }
                            "storage.recover" -> {
                                // recover returns a path that is passed back as backupPath.
                                val backup = store.recover(payload.getString("key"), payload.get("value"))
                                NodexRuntime.success(JSONObject().put("backupPath", backup))
                            }
                            "settings.legacy.get" -> NodexRuntime.success(readLegacySettings())
                            "appAccess.list" -> NodexRuntime.success(NodexAppAccess.catalog(context))
                            "appAccess.load" -> NodexRuntime.success(NodexAppAccess.read(context).toJson())
                            "links.poll" -> NodexRuntime.success(PendingLinks.poll())
                            "mobileShortcuts.take" -> NodexRuntime.success(NodexShortcuts.take())
                            "mobileShortcuts.widgets" -> {
                                // Widget labels are taken from the whole payload object.
                                NodexWidgets.saveLabels(context, payload)
                                NodexRuntime.success()
                            }
                            "controlTile.failure" -> {
                                // requestId is required here, while message falls back to an empty
                                // string when absent.
                                NodexTileState.reportStartError(context, payload.getString("requestId"), payload.optString("message"))
                                NodexRuntime.success()
                            }
                            "mobileWidget.refresh" -> {
                                NodexWidgets.requestSample()
                                NodexRuntime.success()
                            }
                            "mobileWidget.failure" -> {
                                NodexTileState.reportError(context, payload.optString("message"))
                                NodexRuntime.success()
                            }
                            "controlTile.finish" -> {
                                // Only requestId is read; the call carries no result data.
                                NodexVpnService.finishTileTask(payload.getString("requestId"))
                                NodexRuntime.success()
                            }
                            "appearance.background.prune" -> {
                                // The response is an empty data object rather than the no-argument
                                // success used by other branches.
                                BackgroundImages(context).prune(payload.getString("uri"))
                                NodexRuntime.success(JSONObject())
                            }
                            "configBackup.readBackground" -> NodexRuntime.success(BackgroundImages(context).backup(payload.getString("uri")))
                            "configBackup.writeBackground" -> {
                                // getString throws when base64 or extension is missing, which the
                                // outer catch turns into a failure.
                                val encoded = payload.getString("base64")
                                val extension = payload.getString("extension")
                                // 13981016 is the unwrapped Base64 length of a 10 MiB image
                                if (encoded.isEmpty() || encoded.length > 13981016 || extension !in setOf("png", "jpg", "webp")) {
                                    throw BridgeFailure("BACKGROUND_INVALID", "配置备份中的背景图片无效或超过大小限制")
                                }
                                // Base64.decode signals bad input with IllegalArgumentException,
                                // which is mapped to the same BACKGROUND_INVALID code.
                                val bytes = try {
                                    Base64.decode(encoded, Base64.NO_WRAP)
                                } catch (_: IllegalArgumentException) {
                                    throw BridgeFailure("BACKGROUND_INVALID", "配置备份中的背景图片编码无效")
                                }
                                // Re-encoding the decoded bytes and comparing with the input
                                // rejects anything that is not exact unwrapped canonical Base64,
                                // such as embedded line breaks or stray padding, even if decode
                                // tolerated it. The byte check caps the image at MAX_BACKUP_IMAGE.
                                if (bytes.isEmpty() || bytes.size > MAX_BACKUP_IMAGE || Base64.encodeToString(bytes, Base64.NO_WRAP) != encoded) {
                                    throw BridgeFailure("BACKGROUND_INVALID", "配置备份中的背景图片无效或超过大小限制")
                                }
                                // The image is saved from memory through the same saveStream path
                                // used for imported images, with a default display name when none
                                // is given.
                                val descriptor = BackgroundImages(context).saveStream(ByteArrayInputStream(bytes), payload.optString("name", "背景图片"))
                                NodexRuntime.success(descriptor)
                            }
                            "updates.install" -> return@execute installUpdate(payload.optBoolean("automatic"), promise)
                            "mitm.export" -> return@execute exportMitmCertificate(promise)
                            in NodexMitm.methods -> NodexMitm.invoke(context, method, payload)
                            in allowedCoreMethods -> NodexRuntime.invoke(context, method, payloadJSON).let {
                                // Snapshots are first filtered through publicSnapshot. Memory is
                                // added only when the response has ok true and a data object.
                                if (method == "core.snapshot") {
                                    val response = JSONObject(NodexVpnService.publicSnapshot(it))
                                    val data = response.takeIf { body -> body.optBoolean("ok") }
                                        ?.optJSONObject("data")
                                    // Debug.getPss reports kilobytes, so 51200 becomes 52428800
                                    // bytes. put changes the nested object in place, so the
                                    // toString below includes it.
                                    data?.put("applicationMemory", Debug.getPss() * 1024L)
                                    response.toString()
                                } else if (method == "diagnostics.get") {
                                    // Diagnostics get the same memory figure plus the device API
                                    // level, again only on an ok response.
                                    JSONObject(it).also { response ->
                                        response.takeIf { body -> body.optBoolean("ok") }
                                            ?.optJSONObject("data")
                                            ?.put("applicationMemory", Debug.getPss() * 1024L)
                                            ?.put("androidApi", Build.VERSION.SDK_INT)
                                    }.toString()
                                } else it
                            }
                            else -> NodexRuntime.failure(BridgeFailure("UNKNOWN_METHOD", "当前 Android 宿主不支持此操作"))
                        },
                    )
                } catch (error: Throwable) {
                    // Throwable is caught so that errors, not just exceptions, still settle the
                    // promise.
                    promise.resolve(NodexRuntime.failure(error))
                }
            }
            }
        }
    }

    /**
     * Runs the permission steps in order on the UI thread: notification permission (once), then
     * VPN consent, then submission to the service. Each step that shows a dialog parks the request
     * and resumes it from a callback.
     */
    private fun prepareVpn(action: String, payload: JSONObject, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                // Only one consent or notification dialog may be outstanding; a second start while
                // one is open fails instead of overwriting the parked promise.
                if (pendingVpn != null || pendingNotification != null) {
                    throw BridgeFailure("VPN_PERMISSION_BUSY", "已有授权请求，请先完成系统对话框")
                }
                // Requests from the control tile never show a dialog here. They must match the
                // current tile request and already hold VPN permission, otherwise they fail and
                // the user must grant it again.
                if (payload.has("controlTileId")) {
                    NodexTileState.requireCurrent(payload.getString("controlTileId"))
                    if (VpnService.prepare(context) == null) {
                        NodexVpnService.submit(context, action, payload, promise::resolve)
                    } else {
                        throw BridgeFailure("VPN_PERMISSION_REQUIRED", "VPN 权限已撤销，请再次点按系统开关授权")
                    }
                    return@runOnUiThread
                }
                // The notification prompt is tried at most once per module instance, only on API
                // 33 and above, and only when the permission is missing.
                if (
                    Build.VERSION.SDK_INT >= 33 &&
                    !notificationPrompted &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Set before asking so that the resumed call below skips this block and
                    // continues to VPN consent.
                    notificationPrompted = true
                    // With no current activity, or one that cannot request permissions, the prompt
                    // is skipped and the flow falls through to VPN consent.
                    context.currentActivity?.let { activity ->
                        if (activity is PermissionAwareActivity) {
                            pendingNotification = PendingVpn(action, payload, promise)
                            try {
                                // The callback resumes prepareVpn whatever the user chose, so
                                // denying notifications never blocks the connection.
                                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST) { requestCode, _, _ ->
                                    if (requestCode != NOTIFICATION_REQUEST) return@requestPermissions false
                                    val pending = pendingNotification
                                    pendingNotification = null
                                    // Taking the parked request and clearing the slot before
                                    // resuming lets the busy check at the top of prepareVpn pass.
                                    pending?.let { prepareVpn(it.action, it.payload, it.promise) }
                                    true
                                }
                            } catch (error: Throwable) {
                                // If the request could not be issued, the slot is cleared so later
                                // starts are not reported as busy.
                                pendingNotification = null
                                throw error
                            }
                            return@runOnUiThread
                        }
                    }
                }
                // VpnService.prepare returns null when consent is already held, in which case the
                // request goes to the service at once.
                val intent = VpnService.prepare(context)
                if (intent == null) {
                    NodexVpnService.submit(context, action, payload, promise::resolve)
                    return@runOnUiThread
                }
                val activity = context.currentActivity ?: throw BridgeFailure("ACTIVITY_REQUIRED", "请打开 Nodex 窗口后授予 VPN 权限")
                // The parked request is resumed by the VPN_REQUEST branch of activityListener.
                pendingVpn = PendingVpn(action, payload, promise)
                try {
                    activity.startActivityForResult(intent, VPN_REQUEST)
                } catch (error: Throwable) {
                    // Clearing the slot on a failed launch keeps the busy check from blocking
                    // every later attempt.
                    pendingVpn = null
                    throw error
                }
            } catch (error: Throwable) {
                promise.resolve(NodexRuntime.failure(error))
            }
        }
    }

    /**
     * Opens the system document picker for a config file, a script or a background image. The
     * result is read in the FILE_REQUEST branch of activityListener.
     */
    private fun pickFile(promise: Promise, background: Boolean = false, script: Boolean = false) {
        UiThreadUtil.runOnUiThread {
            try {
                // File, backup and certificate flows share one busy rule, so only one document
                // dialog can be open across all three.
                if (pendingFile != null || pendingBackup != null || pendingCertificate != null) {
                    throw BridgeFailure("FILE_PICKER_BUSY", "已有文件选择窗口")
                }
                val activity = context.currentActivity ?: throw BridgeFailure("ACTIVITY_REQUIRED", "请先打开 Nodex 窗口")
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Backgrounds are limited to JPEG, PNG and WebP. Scripts and configs allow
                    // text types and octet-stream, since many providers report unknown files that
                    // way.
                    type = if (background) "image/*" else "*/*"
                    putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        if (background) arrayOf("image/jpeg", "image/png", "image/webp")
                        else if (script) arrayOf("text/*", "application/javascript", "application/x-javascript", "application/octet-stream")
                        else arrayOf("text/*", "application/yaml", "application/x-yaml", "application/octet-stream"),
                    )
                }
                // The background flag is kept so the result handler knows whether to save an image
                // or read text.
                pendingFile = PendingFile(promise, background)
                try {
                    activity.startActivityForResult(intent, FILE_REQUEST)
                } catch (error: Throwable) {
                    pendingFile = null
                    throw error
                }
            } catch (error: Throwable) {
                promise.resolve(NodexRuntime.failure(error))
            }
        }
    }

    /**
     * Opens a picker for importing a backup when export is null, or a save dialog for writing
     * export bytes otherwise. Both finish in the BACKUP_REQUEST branch.
     */
    private fun pickBackup(promise: Promise, export: ByteArray?) {
        UiThreadUtil.runOnUiThread {
            try {
                if (pendingFile != null || pendingBackup != null || pendingCertificate != null) {
                    throw BridgeFailure("FILE_PICKER_BUSY", "已有文件选择窗口")
                }
                val activity = context.currentActivity ?: throw BridgeFailure("ACTIVITY_REQUIRED", "请先打开 Nodex 窗口")
                // The import picker accepts any type; the export dialog suggests config.nodex as
                // the file name.
                val intent = if (export == null) {
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "*/*" }
                } else {
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        type = "application/octet-stream"
                        putExtra(Intent.EXTRA_TITLE, "config.nodex")
                    }
                }.apply { addCategory(Intent.CATEGORY_OPENABLE) }
                // The bytes to write are kept with the promise, because the destination is only
                // known once the dialog returns.
                pendingBackup = PendingBackup(promise, export)
                try {
                    activity.startActivityForResult(intent, BACKUP_REQUEST)
                } catch (error: Exception) {
                    pendingBackup = null
                    throw error
                }
            } catch (error: Exception) {
                promise.resolve(NodexRuntime.failure(error))
            }
        }
    }

    /**
     * Launches the barcode scanner activity limited to QR codes; the result is parsed in the
     * QR_REQUEST branch.
     */
    private fun scanSubscription(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                // The scanner has its own busy slot, independent of the document pickers.
                if (pendingScan != null) throw BridgeFailure("SCANNER_BUSY", "已有扫码窗口")
                val activity = context.currentActivity ?: throw BridgeFailure("ACTIVITY_REQUIRED", "请先打开 Nodex 窗口")
                // Devices without any camera fail here rather than opening a scanner that cannot
                // work.
                if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    throw BridgeFailure("CAMERA_UNAVAILABLE", "当前设备没有可用摄像头")
                }
                val options = ScanOptions()
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt("请将订阅或代理链接二维码对准取景框")
                    .setBeepEnabled(false)
                    .setBarcodeImageEnabled(false)
                // The slot is set just before launch and cleared again if the launch throws.
                pendingScan = promise
                try {
                    activity.startActivityForResult(options.createScanIntent(activity), QR_REQUEST)
                } catch (error: Throwable) {
                    pendingScan = null
                    throw error
                }
            } catch (error: Throwable) {
                promise.resolve(NodexRuntime.failure(error))
            }
        }
    }

    /**
     * Reads a picked config as UTF-8 text and returns it with a display name, enforcing a 10 MiB
     * limit.
     */
    private fun readSelectedFile(uri: Uri): JSONObject {
        // Only content URIs from the document picker are read, never file paths passed in by other
        // means.
        if (uri.scheme != "content") throw BridgeFailure("INVALID_FILE_URI", "仅允许读取用户在系统选择器中选中的文件")
        var name = "本地配置.yaml"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // The SIZE column gives an early rejection when the provider reports it. A null or
                // missing size falls through to the streaming limit in readUTF8.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > MAX_CONFIG_BYTES)
                    throw BridgeFailure("FILE_TOO_LARGE", "配置文件超过 10MiB")
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    val displayName = cursor.getString(nameIndex)
                    // The provider's display name replaces the default only when present and is
                    // cut to 200 characters.
                    if (displayName != null) name = displayName.take(200)
                }
            }
        }
        return JSONObject().put("name", name).put("content", readUTF8(uri, MAX_CONFIG_BYTES))
    }

    /**
     * Streams the URI into memory, stopping as soon as the total would pass limit, then decodes it
     * strictly as UTF-8.
     */
    private fun readUTF8(uri: Uri, limit: Int): String {
        val output = ByteArrayOutputStream()
        val input = context.contentResolver.openInputStream(uri) ?: throw BridgeFailure("FILE_READ_FAILED", "无法读取选中的配置文件")
        input.use {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                // The check runs before each write, so the buffer never grows past limit. The
                // message shows the limit in whole MiB, so 16 * 1024 * 1024 prints as 16.
                if (output.size() + count > limit) throw BridgeFailure("FILE_TOO_LARGE", "配置文件超过 ${limit / 1024 / 1024} MiB")
                output.write(buffer, 0, count)
            }
        }
        return try {
            // REPORT makes malformed bytes throw instead of becoming replacement characters, so a
            // non-UTF-8 file fails rather than importing garbled text.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString()
        } catch (_: Exception) {
            throw BridgeFailure("FILE_ENCODING", "配置必须使用 UTF-8 编码")
        }
    }

    /**
     * Called from a worker thread: the certificate is fetched there, then the save dialog is
     * opened on the UI thread. The MITM_EXPORT_REQUEST branch writes the certificate.
     */
    private fun exportMitmCertificate(promise: Promise) {
        val certificate = NodexMitm.exportCertificate(context)
        UiThreadUtil.runOnUiThread {
            try {
                // Shares the document-dialog busy rule with pickFile and pickBackup.
                if (pendingCertificate != null || pendingFile != null || pendingBackup != null) {
                    throw BridgeFailure("FILE_PICKER_BUSY", "已有文件选择窗口")
                }
                val activity = context.currentActivity ?: throw BridgeFailure("ACTIVITY_REQUIRED", "请先打开 Nodex 窗口")
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/x-x509-ca-cert"
                    putExtra(Intent.EXTRA_TITLE, "Nodex-HTTPS-Debug-CA.crt")
                }
                // The certificate bytes are kept until the user picks where to save them.
                pendingCertificate = PendingCertificate(promise, certificate)
                try {
                    activity.startActivityForResult(intent, MITM_EXPORT_REQUEST)
                } catch (error: Throwable) {
                    pendingCertificate = null
                    throw error
                }
            } catch (error: Throwable) {
                promise.resolve(NodexRuntime.failure(error))
            }
        }
    }

    /**
     * Reads a settings file under filesDir if one exists and returns present false when it does
     * not. Unreadable, oversized, non-UTF-8 or non-object content fails with a distinct code.
     */
    private fun readLegacySettings(): JSONObject {
        val legacy = File(context.filesDir, "mihomo/core-settings.json")
        val bytes = try {
            val directory = legacy.parentFile!!
            // Permission problems on the folders are reported as a read failure instead of being
            // mistaken for a missing file.
            if (
                !context.filesDir.canRead() ||
                (directory.exists() && (!directory.isDirectory || !directory.canRead() || !directory.canExecute()))
            ) throw BridgeFailure("SETTINGS_LEGACY_READ_FAILED", "没有权限读取旧设置文件")
            // This return leaves the whole function, not just the try block.
            if (!legacy.exists()) return JSONObject().put("present", false)
            if (!legacy.isFile || !legacy.canRead()) throw BridgeFailure("SETTINGS_LEGACY_READ_FAILED", "旧设置文件无法读取")
            // The length check is an early rejection. The loop below enforces
            // MAX_LEGACY_SETTINGS_BYTES again in case the file grows while it is read.
            if (legacy.length() > MAX_LEGACY_SETTINGS_BYTES)
                throw BridgeFailure("SETTINGS_LEGACY_TOO_LARGE", "旧设置文件超过 256 KiB")
            ByteArrayOutputStream().also { output ->
                legacy.inputStream().use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        if (output.size() + count > MAX_LEGACY_SETTINGS_BYTES)
                            throw BridgeFailure("SETTINGS_LEGACY_TOO_LARGE", "旧设置文件超过 256 KiB")
                        output.write(buffer, 0, count)
                    }
                }
            }.toByteArray()
        } catch (error: BridgeFailure) {
            throw error
        } catch (_: Exception) {
            throw BridgeFailure("SETTINGS_LEGACY_READ_FAILED", "无法读取旧设置文件，请检查文件权限")
        }
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            throw BridgeFailure("SETTINGS_LEGACY_ENCODING", "旧设置文件必须使用有效 UTF-8 编码")
        }
        val settings = try {
            val tokener = JSONTokener(text)
            val value = tokener.nextValue()
            // Only a single JSON object with nothing after it is accepted
            if (value !is JSONObject || tokener.nextClean() != '\u0000') throw IllegalArgumentException()
            value
        } catch (_: Exception) {
            throw BridgeFailure("SETTINGS_LEGACY_INVALID", "旧设置文件不是有效 JSON 对象")
        }
        return JSONObject().put("present", true).put("settings", settings)
    }

    /**
     * Opens an external URL in the browser after checking that it is HTTPS, or HTTP when allowed
     * or when the host is loopback.
     */
    private fun openUrl(value: String, allowHttp: Boolean = false) {
        val uri = try {
            URI(value)
        } catch (_: Exception) {
            throw BridgeFailure("INVALID_URL", "外部网址格式无效")
        }
        // A URI with no authority, such as "https:foo", has a null host and is rejected below.
        val host = uri.host
        // Both the bare and bracketed IPv6 loopback forms are listed so either spelling of the
        // host matches.
        val loopback = host in setOf("localhost", "127.0.0.1", "::1", "[::1]")
        val allowed = uri.scheme == "https" || (uri.scheme == "http" && (allowHttp || loopback))
        // Embedded user info, a missing host and URLs longer than 8192 characters are all refused.
        if (uri.rawUserInfo != null || host.isNullOrBlank() || !allowed || value.length > 8192) {
            throw BridgeFailure("INVALID_URL", if (allowHttp) "仅允许打开 HTTP(S) 网站" else "仅允许打开 HTTPS 网站")
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // The intent is started from the application context rather than an Activity, which
            // requires FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            throw BridgeFailure("BROWSER_UNAVAILABLE", "系统没有可用浏览器")
        }
    }

    /**
     * Runs on a worker thread. The runtime prepares the update, the file is checked and verified,
     * and then the install either proceeds or sends the user to the install-permission setting.
     */
    private fun installUpdate(automatic: Boolean, promise: Promise) {
        val prepared = NodexRuntime.requireOk(NodexRuntime.invoke(context, "updates.prepareInstall"))
        // The runtime must report the package as verified before any file checks run.
        if (!prepared.optBoolean("verified")) throw BridgeFailure("UPDATE_UNVERIFIED", "更新包尚未通过验证")
        // canonicalFile resolves ".." segments and links, so the prefix test below sees the real
        // location.
        val file = File(prepared.getString("path")).canonicalFile
        val root = File(context.filesDir, "mihomo/updates").canonicalFile
        // Adding the separator stops a sibling folder from matching: root/updates2/a.apk fails
        // because its path does not start with root/updates/.
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile || file.extension.lowercase() != "apk") {
            throw BridgeFailure("INVALID_UPDATE_PATH", "更新包必须位于应用私有更新目录")
        }
        NodexUpdatePackage.verify(context, file, prepared)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            // Automatic installs never open settings; they fail so the caller can report it.
            if (automatic) throw BridgeFailure("INSTALL_PERMISSION_REQUIRED", "请允许 Nodex 安装官网更新")
            UiThreadUtil.runOnUiThread {
                try {
                    val permission = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(permission)
                    // Opening settings still resolves as a failure, telling the user to come back
                    // and try again once permission is granted.
                    promise.resolve(NodexRuntime.failure(BridgeFailure("INSTALL_PERMISSION_REQUIRED", "请允许 Nodex 安装官网更新，然后返回重新点击安装")))
                } catch (error: Throwable) {
                    promise.resolve(NodexRuntime.failure(error))
                }
            }
            return
        }
        // From here NodexAppUpdate.commit takes over the promise.
        NodexAppUpdate.commit(context, file, automatic, promise)
    }

    /**
     * Runs when the React context is torn down. Every parked promise is settled so JavaScript is
     * not left waiting: consent flows as failures, pickers and scans as cancelled, and the
     * certificate export as not exported.
     */
    override fun invalidate() {
        context.removeActivityEventListener(activityListener)
        pendingVpn?.promise?.resolve(NodexRuntime.failure(BridgeFailure("UI_RELOADED", "界面已重载，请重新发起 VPN 授权")))
        pendingNotification?.promise?.resolve(NodexRuntime.failure(BridgeFailure("UI_RELOADED", "界面已重载，请重新发起连接")))
        pendingFile?.promise?.resolve(NodexRuntime.success(JSONObject().put("cancelled", true)))
        pendingBackup?.promise?.resolve(NodexRuntime.success(JSONObject().put("cancelled", true)))
        pendingBackup = null
        pendingScan?.resolve(NodexRuntime.success(JSONObject().put("cancelled", true)))
        pendingCertificate?.promise?.resolve(NodexRuntime.success(JSONObject().put("exported", false)))
        pendingCertificate = null
        pendingVpn = null
        pendingScan = null
        pendingNotification = null
        pendingFile = null
        super.invalidate()
    }

    /**
     * Everything needed to resume a start or tunnel attach after a dialog closes.
     */
    private data class PendingVpn(val action: String, val payload: JSONObject, val promise: Promise)
    private data class PendingFile(val promise: Promise, val background: Boolean)
    /**
     * A null exportBytes marks an import; non-null bytes are written to the chosen file.
     */
    private data class PendingBackup(val promise: Promise, val exportBytes: ByteArray?)
    private data class PendingCertificate(val promise: Promise, val publicCertificate: ByteArray)

    /**
     * Backs the storage.get, storage.set and storage.recover requests.
     */
    private val store = SecureStore(context)
    /**
     * Non-null while a VPN consent or notification dialog is open, and read by the busy check in
     * prepareVpn.
     */
    private var pendingVpn: PendingVpn? = null
    private var pendingScan: Promise? = null
    private var pendingCertificate: PendingCertificate? = null
    private var pendingNotification: PendingVpn? = null
    private var pendingFile: PendingFile? = null
    private var pendingBackup: PendingBackup? = null
    /**
     * Stays true for the life of this module once the notification prompt has been attempted.
     */
    private var notificationPrompted = false

    /**
     * Requests forwarded unchanged to NodexRuntime.invoke. A method must appear here, or be
     * handled earlier, to avoid UNKNOWN_METHOD.
     */
    private val allowedCoreMethods = setOf(
        "core.snapshot", "core.validate", "core.delay", "core.previewDelay",
        "core.nodeDiagnosis", "core.diagnosisProgress", "core.egress",
        "core.subscriptionDownload", "core.services", "core.systemProxy",
        "core.connectionPage", "core.closeConnection",
        "core.rules.get", "core.rules.trace",
        "core.rules.script", "core.rules.scriptSyntax",
        "logs.get", "logs.clear", "records.get", "diagnostics.get", "updates.check",
        "updates.download", "updates.progress", "settings.get", "resources.list",
        "resources.update", "resources.prepareRule", "resources.ruleStatus",
        "resources.ruleContents", "dns.query", "dns.records", "dns.clear",
        "startup.get", "startup.set", "traffic.get", "traffic.clear",
        "traffic.retention",
    )

    /**
     * Finishes the flows started above. Each branch takes its pending slot and clears it before
     * resolving, so a result with no parked request, or a repeated one, is ignored by the early
     * return.
     */
    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            when (requestCode) {
                VPN_REQUEST -> {
                    val pending = pendingVpn ?: return
                    pendingVpn = null
                    // On consent, the parked action goes to the service and the service's reply
                    // resolves the original promise.
                    if (resultCode == Activity.RESULT_OK) NodexVpnService.submit(context, pending.action, pending.payload) { value -> pending.promise.resolve(value) }
                    else pending.promise.resolve(NodexRuntime.failure(BridgeFailure("VPN_PERMISSION_DENIED", "用户未授予 VPN 权限，未启动连接")))
                }
                FILE_REQUEST -> {
                    val pending = pendingFile ?: return
                    pendingFile = null
                    val uri = data?.data
                    if (resultCode != Activity.RESULT_OK || uri == null) {
                        pending.promise.resolve(NodexRuntime.success(JSONObject().put("cancelled", true)))
                    } else NodexRuntime.worker.execute {
                        try {
                            pending.promise.resolve(
                                NodexRuntime.success(
                                    if (pending.background) BackgroundImages(context).save(uri) else readSelectedFile(uri),
                                ),
                            )
                        } catch (error: Throwable) {
                            pending.promise.resolve(NodexRuntime.failure(error))
                        }
                    }
                }
                MITM_EXPORT_REQUEST -> {
                    val pending = pendingCertificate ?: return
                    pendingCertificate = null
                    // Dismissing the save dialog counts as a normal outcome, exported false, not
                    // as an error.
                    if (resultCode != Activity.RESULT_OK) {
                        pending.promise.resolve(NodexRuntime.success(JSONObject().put("exported", false)))
                        return
                    }
                    NodexRuntime.worker.execute {
                        try {
                            val uri = data?.data
                            if (uri?.scheme != "content") {
                                throw BridgeFailure("MITM_EXPORT", "系统未返回可以写入的证书文件")
                            }
                            try {
                                // Mode "wt" truncates an existing file so no old bytes remain
                                // after the certificate. A null stream is turned into the same
                                // MITM_EXPORT failure.
                                context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                                    output.write(pending.publicCertificate)
                                } ?: throw IllegalStateException("文档提供程序未打开目标文件")
                            } catch (_: Exception) {
                                throw BridgeFailure("MITM_EXPORT", "无法写入选中的证书文件")
                            }
                            pending.promise.resolve(
                                NodexRuntime.success(JSONObject().put("exported", true)),
                            )
                        } catch (error: Throwable) {
                            pending.promise.resolve(NodexRuntime.failure(error))
                        }
                    }
                }
                BACKUP_REQUEST -> {
                    val pending = pendingBackup ?: return
                    pendingBackup = null
                    if (resultCode != Activity.RESULT_OK) {
                        pending.promise.resolve(NodexRuntime.success(JSONObject().put("cancelled", true)))
                        return
                    }
                    NodexRuntime.worker.execute {
                        try {
                            val uri = data?.data
                            if (uri?.scheme != "content") throw BridgeFailure("BACKUP_FILE_ERROR", "系统未返回可访问的配置备份文件")
                            // Import reads up to 16 MiB of strict UTF-8; export writes the bytes
                            // kept when the dialog was opened.
                            val result = if (pending.exportBytes == null) {
                                JSONObject().put("content", readUTF8(uri, MAX_BACKUP_BYTES))
                            } else {
                                val output = context.contentResolver.openOutputStream(uri, "wt")
                                    ?: throw BridgeFailure("BACKUP_FILE_ERROR", "无法写入配置备份文件")
                                output.use { it.write(pending.exportBytes) }
                                JSONObject().put("saved", true)
                            }
                            pending.promise.resolve(NodexRuntime.success(result))
                        } catch (error: Exception) {
                            // Errors that are not already BridgeFailures are reported under one
                            // generic backup code.
                            val failure = error as? BridgeFailure ?: BridgeFailure("BACKUP_FILE_ERROR", "无法读写选中的配置备份文件")
                            pending.promise.resolve(NodexRuntime.failure(failure))
                        }
                    }
                }
                QR_REQUEST -> {
                    val pending = pendingScan ?: return
                    pendingScan = null
                    // A cancelled scan yields null contents, which, like blank text, is reported
                    // as cancelled.
                    val content = ScanContract().parseResult(resultCode, data).contents
                    pending.resolve(
                        NodexRuntime.success(
                            if (resultCode != Activity.RESULT_OK || content.isNullOrBlank()) {
                                JSONObject().put("cancelled", true)
                            } else JSONObject().put("text", content),
                        ),
                    )
                }
            }
        }
    }

    init {
        // The listener is registered at construction, so results are received for as long as the
        // module lives.
        context.addActivityEventListener(activityListener)
    }

    companion object {
        /**
         * Request codes let onActivityResult tell the flows apart; each launch above uses its
         * matching code.
         */
        private const val VPN_REQUEST = 4101
        private const val FILE_REQUEST = 4102
        private const val NOTIFICATION_REQUEST = 4103
        private const val QR_REQUEST = 4104
        private const val MITM_EXPORT_REQUEST = 4105
        private const val BACKUP_REQUEST = 4106
        private const val MAX_BACKUP_BYTES = 16 * 1024 * 1024
        private const val MAX_CONFIG_BYTES = 10 * 1024 * 1024
        private const val MAX_BACKUP_IMAGE = 10 * 1024 * 1024
        private const val MAX_LEGACY_SETTINGS_BYTES = 256 * 1024
    }
}
