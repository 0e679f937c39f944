/*
 * Keeps the background images the user picks (or a configuration backup restores) in
 * files/backgrounds. Each image is a JPEG, PNG or WebP of at most 10 MiB, recognised by its
 * leading bytes and stored as <id>.<jpg|png|webp> with its display name beside it in <id>.name.
 * JavaScript gets a descriptor {uri, name} whose file:// uri it shows and later hands back to
 * prune (drop every other image) and backup (the image as Base64 for a configuration backup).
 */
package com.cyvofen

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import org.json.JSONObject

class BackgroundImages(private val context: Context) {
    private val folder = File(context.filesDir, "backgrounds")

    /**
     * Keeps an image picked in the system document picker, named as the provider shows it.
     */
    fun save(uri: Uri): JSONObject {
        var name = "背景图片"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && index >= 0) cursor.getString(index)?.let { name = it }
        }
        val input = context.contentResolver.openInputStream(uri) ?: throw BridgeFailure("BACKGROUND_INVALID", "无法读取选中的背景图片")
        return input.use { saveStream(it, name) }
    }

    /**
     * Reads at most 10 MiB from input and keeps it under a new id when it is a known image format.
     */
    fun saveStream(input: InputStream, name: String): JSONObject {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            if (output.size() + count > MAX_IMAGE_BYTES) throw BridgeFailure("BACKGROUND_INVALID", "背景图片超过 10 MiB")
            output.write(buffer, 0, count)
        }
        val bytes = output.toByteArray()
        val extension = extensionOf(bytes) ?: throw BridgeFailure("BACKGROUND_INVALID", "背景图片必须是 JPEG、PNG 或 WebP 格式")
        folder.mkdirs()
        val id = UUID.randomUUID().toString()
        val image = File(folder, "$id.$extension")
        // The name is cut to 200 characters like picked file names; a blank one gets the default.
        val label = name.ifBlank { "背景图片" }.take(200)
        image.writeBytes(bytes)
        File(folder, "$id.name").writeText(label)
        return JSONObject().put("uri", Uri.fromFile(image).toString()).put("name", label)
    }

    /**
     * Deletes every kept image, with its name, except the one uri names.
     */
    fun prune(uri: String) {
        val kept = resolve(uri).nameWithoutExtension
        folder.listFiles()?.forEach { if (it.nameWithoutExtension != kept) it.delete() }
    }

    /**
     * Answers the kept image in the form configBackup.writeBackground takes back.
     */
    fun backup(uri: String): JSONObject {
        val image = resolve(uri)
        val name = File(folder, "${image.nameWithoutExtension}.name").takeIf { it.isFile }?.readText() ?: image.name
        return JSONObject()
            .put("base64", Base64.encodeToString(image.readBytes(), Base64.NO_WRAP))
            .put("extension", image.extension)
            .put("name", name)
    }

    /**
     * Only a file:// uri of an image kept directly in the folder is accepted; canonicalFile
     * resolves ".." segments and links before the parent is compared.
     */
    private fun resolve(uri: String): File {
        val parsed = Uri.parse(uri)
        val image = parsed.path?.takeIf { parsed.scheme == "file" }?.let { File(it).canonicalFile }
        if (image == null || image.parentFile != folder.canonicalFile || image.extension !in setOf("jpg", "png", "webp") || !image.isFile) {
            throw BridgeFailure("BACKGROUND_INVALID", "背景图片不在应用的背景目录中")
        }
        return image
    }

    private fun extensionOf(bytes: ByteArray): String? {
        fun starts(offset: Int, vararg values: Int) =
            bytes.size >= offset + values.size && values.indices.all { bytes[offset + it] == values[it].toByte() }
        return when {
            starts(0, 0xFF, 0xD8, 0xFF) -> "jpg"
            starts(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "png"
            // "RIFF", four length bytes, then "WEBP".
            starts(0, 0x52, 0x49, 0x46, 0x46) && starts(8, 0x57, 0x45, 0x42, 0x50) -> "webp"
            else -> null
        }
    }

    companion object {
        private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
    }
}
