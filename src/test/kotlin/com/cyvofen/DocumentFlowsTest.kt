/*
 * Exercises bridge methods that open a system screen and wait for its result: picking text files,
 * exporting and importing a backup, keeping, restoring and pruning backgrounds, and scanning a QR
 * code. Each test first starts a call. Then answer waits for the activity the bridge started for a
 * result, passes a result back through the React context's onActivityResult, and returns the
 * started intent so it can be checked. document backs each content uri with a file in
 * cacheDir/documents, which TestDocuments describes and ShadowContentResolver streams, so picks
 * and exports read and write real bytes.
 */
package com.cyvofen

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import com.google.zxing.client.android.Intents
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Answers OpenableColumns for content://com.cyvofen.test.documents/<name> (cacheDir/documents/<name>), as a document
 * provider would. The streams are registered with ShadowContentResolver instead of openFile: closing a
 * ParcelFileDescriptor under Robolectric needs java.io opened to it (--add-opens), which the build does not pass.
 */
class TestDocuments : ContentProvider() {
  override fun onCreate() = true
  /**
   * Answers one row for any uri, with the size taken from the backing file; a missing file reports
   * 0, as File.length does.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
      .apply { addRow(arrayOf(uri.lastPathSegment, File(context!!.cacheDir, "documents/${uri.lastPathSegment}").length())) }
  /**
   * The provider serves no types and changes no rows.
   */
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class DocumentFlowsTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The provider is registered under the authority that document's uris use, so the bridge's name
   * and size queries reach TestDocuments.
   */
  private val harness = BridgeHarness(activity).also { Robolectric.setupContentProvider(TestDocuments::class.java, "com.cyvofen.test.documents") }

  private fun document(name: String, bytes: ByteArray): Uri {
    // The file is written first, so the size query and both streams see the given bytes.
    val file = File(harness.app.cacheDir, "documents/$name").apply { parentFile!!.mkdirs() }
    file.writeBytes(bytes)
    return Uri.parse("content://com.cyvofen.test.documents/$name").also {
      // Each open gets a new stream on the file, so a uri that was just written can be read back,
      // as configBackupExportsAndImports does.
      shadowOf(harness.app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
      shadowOf(harness.app.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
    }
  }

  /** Answers the system screen the bridge opened, as Android would, and gives back its intent. */
  private fun answer(result: Int, data: Intent?): Intent {
    // Each round idles the main looper so the bridge can start its screen, then sleeps 5 ms; after
    // 4000 rounds, about 20 seconds, the test fails.
    repeat(4000) {
      shadowOf(Looper.getMainLooper()).idle()
      shadowOf(activity).nextStartedActivityForResult?.let {
        // The started request code is passed back so that the bridge matches the result to the
        // call that is waiting.
        harness.react.onActivityResult(activity, it.requestCode, result, data)
        return it.intent
      }
      Thread.sleep(5)
    }
    error("no screen opened")
  }

  /**
   * A successful pick carries the chosen uri as the result's data.
   */
  private fun pick(uri: Uri) = answer(Activity.RESULT_OK, Intent().setData(uri))

  /**
   * Fails with the whole answer when it has no data, which shows the error the bridge gave.
   */
  private fun JSONObject.data() = optJSONObject("data") ?: error(toString())
  private fun JSONObject.code() = getJSONObject("error").getString("code")

  // A picked UTF-8 script comes back with its name; cancel and non-UTF-8 are answered apart.
  @Test
  fun filesPickReadsUtf8Text() {
    val picked = harness.start("files.pick", """{"kind":"script"}""")
    // The bridge must open the document picker, and the picked script holds non-ASCII text that
    // must come back unchanged.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(document("rules.js", "规则 = 1".toByteArray())).action)
    val file = picked.await().data()
    assertEquals("rules.js", file.getString("name"))
    assertEquals("规则 = 1", file.getString("content"))

    val cancelled = harness.start("files.pick")
    answer(Activity.RESULT_CANCELED, null)
    // Cancelling is answered as data with cancelled true, not as an error.
    assertTrue(cancelled.await().data().getBoolean("cancelled"))

    val latin = harness.start("files.pick")
    pick(document("latin.yaml", byteArrayOf(0x6E, 0xE9.toByte(), 0x65)))
    assertEquals("FILE_ENCODING", latin.await().code())
  }

  // Export writes the content to the chosen file and import reads it back.
  @Test
  fun configBackupExportsAndImports() {
    // The target starts empty, so whatever is read afterwards comes only from the export.
    val target = document("config.nodex", ByteArray(0))
    val exported = harness.start("configBackup.exportFile", JSONObject().put("content", "备份内容").toString())
    // Export asks for a new document, and the test answers with the target's uri.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(target).action)
    assertTrue(exported.await().data().getBoolean("saved"))
    // readText decodes as UTF-8, so this passes only if the export wrote the text as UTF-8.
    assertEquals("备份内容", File(harness.app.cacheDir, "documents/config.nodex").readText())

    val imported = harness.start("configBackup.importFile")
    // Import picks the same uri and reads it back through the resolver.
    pick(target)
    assertEquals("备份内容", imported.await().data().getString("content"))
  }

  // A picked PNG is kept, backed up, restored as a new file, and pruning keeps only the restored one.
  @Test
  fun backgroundIsKeptRestoredAndPruned() {
    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
    val picked = harness.start("appearance.background.pick")
    pick(document("sky.png", png))
    // kept carries the name and a file uri of the copy the bridge keeps under its own storage.
    val kept = picked.await().data()
    assertEquals("sky.png", kept.getString("name"))

    // The backup form carries the image with its extension and is handed back unchanged to
    // writeBackground.
    val backup = harness.call("configBackup.readBackground", JSONObject().put("uri", kept.getString("uri")).toString()).data()
    assertEquals("png", backup.getString("extension"))
    // Restoring writes a new file with its own uri, and the prune below tells the two files apart.
    val restored = harness.call("configBackup.writeBackground", backup.toString()).data()
    assertEquals("sky.png", restored.getString("name"))
    val restoredFile = File(Uri.parse(restored.getString("uri")).path!!)
    assertArrayEquals(png, restoredFile.readBytes())

    // Prune keeps only the given uri and deletes the other backgrounds.
    assertTrue(harness.call("appearance.background.prune", JSONObject().put("uri", restored.getString("uri")).toString()).getBoolean("ok"))
    assertFalse(File(Uri.parse(kept.getString("uri")).path!!).exists())
    assertTrue(restoredFile.exists())

    // Text is no image, and a uri outside files/backgrounds is refused instead of pruning everything.
    val text = harness.start("appearance.background.pick")
    // The file is named .png but holds text, so the bridge checks the bytes and not the name.
    pick(document("note.png", "not an image".toByteArray()))
    assertEquals("BACKGROUND_INVALID", text.await().code())
    // A file uri in cacheDir lies outside the backgrounds folder.
    val outside = Uri.fromFile(File(harness.app.cacheDir, "documents/sky.png")).toString()
    assertEquals("BACKGROUND_INVALID", harness.call("appearance.background.prune", JSONObject().put("uri", outside).toString()).code())
    // The refused prune deleted nothing.
    assertTrue(restoredFile.exists())
  }

  // The scanner's text comes back; a cancelled scan, and a device without camera, are answered apart.
  @Test
  fun scanQrAnswersScannedText() {
    val packages = shadowOf(harness.app.packageManager)
    // Without a camera feature, the bridge answers without opening a screen.
    packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    assertEquals("CAMERA_UNAVAILABLE", harness.call("profiles.scanQr").code())
    packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)

    val scanned = harness.start("profiles.scanQr")
    // Intents.Scan.RESULT is the extra in which the scanner returns its text, and the bridge
    // returns that text unchanged.
    answer(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "nodex://install-config?url=https%3A%2F%2Fexample.com"))
    assertEquals("nodex://install-config?url=https%3A%2F%2Fexample.com", scanned.await().data().getString("text"))

    val cancelled = harness.start("profiles.scanQr")
    answer(Activity.RESULT_CANCELED, null)
    assertTrue(cancelled.await().data().getBoolean("cancelled"))
  }
}
