package com.cyvofen
// SKELETON
import org.json.JSONArray
object NodexShortcuts { fun take(): JSONArray = TODO() }
