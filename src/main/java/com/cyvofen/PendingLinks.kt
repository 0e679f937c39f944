/*
 * receive queues links taken from incoming intents, and poll hands them out as a JSON array. Both
 * lock the object, so they may run on different threads.
 */
package com.cyvofen

import android.content.Intent
import org.json.JSONArray

// Bounded queue of incoming config-install links, drained by poll().
object PendingLinks {
    private val pending = ArrayDeque<String>()
    private const val MAX_PENDING = 8

    @Synchronized
    fun receive(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        val value = uri.toString()
        if (uri.scheme !in setOf("nodex", "clash")
            || uri.host != "install-config" || value.length > 16_384
        ) return
        // When the queue is full, the oldest link is dropped so that the newest eight survive.
        if (pending.size == MAX_PENDING) pending.removeFirst()
        pending.addLast(value)
    }

    @Synchronized
    fun poll(): JSONArray = JSONArray().also { out ->
        while (pending.isNotEmpty()) out.put(pending.removeFirst())
    }
}
