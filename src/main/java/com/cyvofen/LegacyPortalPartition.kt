package com.cyvofen
// SKELETON
import android.content.Context
object LegacyPortalPartition { fun claim(context: Context, partition: String): Boolean = TODO() }
