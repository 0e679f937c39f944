package io.nodex.core.mobile

import java.io.File
import org.json.JSONObject

// SKELETON (replaced by issue 3's work)
internal object MobileMitm {
  val methods = setOf("mitm.get", "mitm.configure", "mitm.certificate", "mitm.set", "mitm.records", "mitm.clear", "mitm.key.setup")
  fun reset(home: File) {}
  fun invoke(method: String, payload: JSONObject): JSONObject = TODO()
}
