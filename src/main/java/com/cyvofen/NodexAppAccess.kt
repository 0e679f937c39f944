/*
 * Lists installed apps as JSON rows with a name, a system flag and an optional PNG icon, and reads
 * and writes a stored app access policy. catalog walks the package manager, turns each app into a
 * ListedApp, sorts the list and serializes it, calling icon for each row. read and write share one
 * AtomicFile path and are synchronized on the object, so within the process a read never overlaps
 * a write. Failures surface as BridgeFailure with the code APP_ACCESS_READ_FAILED or
 * APP_ACCESS_SAVE_FAILED.
 */
package com.cyvofen

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AtomicFile
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.text.Collator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Synchronized byte-level access to a single JSON policy stored through
 * AtomicFile; every write is read back and compared before it counts as saved.
 */
object NodexAppAccess {
    private const val ICON_PX = 48

    // Stored in the no-backup directory so it is excluded from backup/restore.
    private const val STATE_FILE = "vpn-app-access.json"

    fun catalog(context: Context): JSONObject {
        val manager = context.packageManager
        val collator = Collator.getInstance()
        // Apps sharing this app's uid are dropped, and among duplicate package names the first is
        // kept. A label that fails to load or is blank falls back to the package name.
        val apps = manager
            .getInstalledApplications(0)
            .asSequence()
            .filter { it.uid != context.applicationInfo.uid }
            .distinctBy { it.packageName }
            .map {
                val label = runCatching {
                    it.loadLabel(manager).toString().trim()
                }.getOrNull().orEmpty()
                // FLAG_UPDATED_SYSTEM_APP makes an updated preinstalled app count as system too.
                ListedApp(
                    info = it,
                    name = label.ifEmpty { it.packageName },
                    system = (it.flags and (
                        ApplicationInfo.FLAG_SYSTEM or
                            ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
                        )) != 0
                )
            }
            .sortedWith { first, second ->
                val comparison = collator.compare(first.name, second.name)
                // Equal labels, such as two apps both named Notes, are ordered by package name so
                // the list order is stable.
                if (comparison != 0) {
                    comparison
                } else {
                    first.info.packageName.compareTo(second.info.packageName)
                }
            }
        val rows = JSONArray()
        for (app in apps) {
            // Rows whose icon fails to render have no icon key.
            rows.put(
                JSONObject()
                    .put("packageName", app.info.packageName)
                    .put("name", app.name)
                    .put("system", app.system)
                    .also { row ->
                        icon(manager, app.info)?.let { row.put("icon", it) }
                    }
            )
        }
        return JSONObject().put("apps", rows)
    }

    private data class ListedApp(
        val info: ApplicationInfo,
        val name: String,
        val system: Boolean,
    )

    /**
     * Draws the icon into a 48 by 48 ARGB bitmap and returns it as a PNG data URI. Any exception
     * or failed compression yields null, and the bitmap is recycled either way.
     */
    private fun icon(manager: PackageManager, app: ApplicationInfo): String? = try {
        val drawable = app.loadIcon(manager).mutate()
        val bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
        try {
            drawable.setBounds(0, 0, ICON_PX, ICON_PX)
            drawable.draw(Canvas(bitmap))
            val bytes = ByteArrayOutputStream()
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)) {
                "data:image/png;base64," +
                    Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            } else {
                null
            }
        } finally {
            bitmap.recycle()
        }
    } catch (e: Exception) {
        null
    }

    private fun file(context: Context) = AtomicFile(
        File(context.noBackupFilesDir, STATE_FILE)
    )

    @Synchronized
    fun read(context: Context): AppAccessPolicy {
        val holder = file(context)
        val text = try {
            holder.readFully().toString(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            // An existing but unreadable file is reported as a failure
            // instead of falling back to the default policy.
            if (holder.baseFile.exists()) {
                throw BridgeFailure(
                    "APP_ACCESS_READ_FAILED",
                    "无法读取应用访问控制设置"
                )
            }
            // A missing file means nothing has been saved yet, so the default policy is returned.
            return AppAccessPolicy.DEFAULT
        } catch (e: Exception) {
            throw BridgeFailure(
                "APP_ACCESS_READ_FAILED",
                "无法读取应用访问控制设置"
            )
        }
        return try {
            // Malformed JSON or a policy parse failure is reported as corrupt settings rather than
            // replaced with the default.
            AppAccessPolicy.parse(JSONObject(text), context.packageName)
        } catch (e: Exception) {
            throw BridgeFailure(
                "APP_ACCESS_READ_FAILED",
                "应用访问控制设置已损坏，无法读取"
            )
        }
    }

    @Synchronized
    fun write(context: Context, policy: AppAccessPolicy) {
        val holder = file(context)
        val encoded = policy.toJson().toString().toByteArray(Charsets.UTF_8)
        try {
            val output = holder.startWrite()
            try {
                output.write(encoded)
                holder.finishWrite(output)
            } catch (error: Exception) {
                // failWrite discards the partial write before the error is rethrown to the outer
                // catch.
                holder.failWrite(output)
                throw error
            }
            // A read-back mismatch throws inside the outer try, so it maps to the same save
            // failure as an I/O error.
            if (!holder.readFully().contentEquals(encoded)) {
                throw IllegalStateException()
            }
        } catch (e: Exception) {
            throw BridgeFailure("APP_ACCESS_SAVE_FAILED", "无法保存应用访问控制设置")
        }
    }
}
