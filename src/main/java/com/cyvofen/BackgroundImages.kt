package com.cyvofen
// SKELETON
import android.content.Context
import android.net.Uri
import java.io.InputStream
import org.json.JSONObject
class BackgroundImages(private val context: Context) {
  fun save(uri: Uri): JSONObject = TODO()
  fun saveStream(input: InputStream, name: String): JSONObject = TODO()
  fun prune(uri: String): Unit = TODO()
  fun backup(uri: String): JSONObject = TODO()
}
