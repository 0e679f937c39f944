package com.cyvofen
// SKELETON
import org.json.JSONObject
class AppAccessPolicy { fun toJson(): JSONObject = TODO()
  companion object { val DEFAULT = AppAccessPolicy(); fun parse(json: JSONObject, ownPackage: String): AppAccessPolicy = TODO() } }
