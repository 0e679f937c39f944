package com.cyvofen
// SKELETON
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
class NodexUpdateResultReceiver : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent): Unit = TODO() }
