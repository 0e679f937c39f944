/*
 * Renders every placed NodexSmallWidget and NodexMediumWidget and carries out their buttons. A
 * widget shows the VPN service's state (NodexVpnService.connected/busy, NodexTileState.failure),
 * the labels that JavaScript sends with mobileShortcuts.widgets (kept in shared preferences, since
 * a button press may start a fresh process) and the traffic rates last sampled from the core.
 * Rendering is posted to the main thread, so renders from different threads never interleave.
 */
package com.cyvofen

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import android.widget.RemoteViews
import com.facebook.react.bridge.UiThreadUtil
import org.json.JSONObject

object NodexWidgets {
    private const val POWER = "com.cyvofen.widget.POWER"
    private const val REFRESH = "com.cyvofen.widget.REFRESH"
    private const val MODE = "com.cyvofen.widget.MODE_"

    /**
     * Core modes in switching order, with the medium widget's button and the mode's name.
     */
    private class Mode(val name: String, val view: Int, val label: Int)
    private val modes = listOf(
        Mode("rule", R.id.widget_rule, R.string.widget_rule),
        Mode("global", R.id.widget_global, R.string.widget_global),
        Mode("direct", R.id.widget_direct, R.string.widget_direct),
    )

    @Volatile private var app: Context? = null
    /**
     * What JavaScript last sent: profile, node, mode, and the quota byte counts quotaUp, quotaDown
     * and quotaRemaining.
     */
    @Volatile private var labels = JSONObject()
    /**
     * The core's traffic rates (up/down, bytes per second) from the last sample; null when unknown.
     */
    @Volatile private var traffic: JSONObject? = null

    fun initialize(app: Application) {
        this.app = app
        labels = preferences(app).getString("labels", null)?.let(::JSONObject) ?: JSONObject()
        traffic = null
        refreshInstances()
    }

    fun refreshInstances() {
        val context = app ?: return
        UiThreadUtil.runOnUiThread {
            // A device without home-screen widgets has no AppWidgetManager.
            val manager = AppWidgetManager.getInstance(context) ?: return@runOnUiThread
            for (provider in listOf(NodexSmallWidget::class.java, NodexMediumWidget::class.java)) {
                val ids = manager.getAppWidgetIds(ComponentName(context, provider))
                if (ids.isNotEmpty()) manager.updateAppWidget(ids, render(context, provider))
            }
        }
    }

    /**
     * Carries out a widget button; any other action is left to AppWidgetProvider (false).
     */
    fun perform(action: String?): Boolean {
        val context = app ?: return false
        when (action) {
            // Connecting needs JavaScript (profile, consent), so the widget only asks for it.
            POWER -> if (NodexVpnService.connected) {
                NodexVpnService.submit(context, "stop", JSONObject()) { finish(context, it) }
            } else NodexShortcuts.deliver("connect")
            REFRESH -> requestSample()
            else -> {
                val mode = modes.firstOrNull { action == MODE + it.name.uppercase() }?.name ?: return false
                NodexVpnService.mutateCore(context, "core.mode", JSONObject().put("mode", mode).toString()) {
                    finish(context, it) { save(context, JSONObject(labels.toString()).put("mode", mode)) }
                }
            }
        }
        return true
    }

    fun saveLabels(context: Context, payload: JSONObject) {
        save(context, payload)
        refreshInstances()
    }

    fun requestSample() {
        val context = app ?: return
        NodexRuntime.observationWorker.execute {
            traffic = try {
                NodexRuntime.requireOk(NodexRuntime.invoke(context, "core.snapshot")).optJSONObject("traffic")
            } catch (_: Exception) {
                null
            }
            refreshInstances()
        }
    }

    private fun save(context: Context, value: JSONObject) {
        labels = value
        preferences(context).edit().putString("labels", value.toString()).apply()
    }

    // A failed button is shown on the widgets (and tile) like a failure JavaScript reports.
    private fun finish(context: Context, result: String, done: () -> Unit = {}) {
        val body = JSONObject(result)
        if (body.optBoolean("ok")) done()
        else NodexTileState.reportError(context, body.optJSONObject("error")?.optString("message").orEmpty())
        refreshInstances()
    }

    private fun preferences(context: Context) = context.getSharedPreferences("nodex_widgets", Context.MODE_PRIVATE)

    private fun render(context: Context, provider: Class<out NodexWidgetProvider>): RemoteViews {
        val small = provider == NodexSmallWidget::class.java
        val views = RemoteViews(context.packageName, if (small) R.layout.nodex_widget_small else R.layout.nodex_widget_medium)
        val labels = labels
        val connected = NodexVpnService.connected
        val busy = NodexVpnService.busy
        val failure = NodexTileState.failure
        // Work in flight while disconnected is taken for a connection being set up.
        val state = when {
            busy -> context.getString(if (connected) R.string.widget_working else R.string.widget_connecting)
            failure != null -> context.getString(R.string.widget_failure, failure)
            else -> context.getString(if (connected) R.string.widget_connected else R.string.widget_disconnected)
        }
        views.setTextViewText(R.id.widget_state, state)
        // A label that is missing, null or empty shows its "none" text.
        fun label(key: String, none: Int) = (labels.opt(key) as? String)?.ifEmpty { null } ?: context.getString(none)
        views.setTextViewText(R.id.widget_profile, label("profile", R.string.widget_no_profile))
        if (!small) views.setTextViewText(R.id.widget_node, label("node", R.string.widget_no_node))

        val current = modes.indexOfFirst { it.name == labels.optString("mode") }.coerceAtLeast(0)
        if (small) {
            // The small widget shows the current mode and switches to the next one.
            val next = modes[(current + 1) % modes.size]
            views.setTextViewText(R.id.widget_mode, context.getString(modes[current].label))
            views.setOnClickPendingIntent(R.id.widget_mode, broadcast(context, provider, MODE + next.name.uppercase()))
        } else modes.forEachIndexed { index, mode ->
            views.setInt(mode.view, "setBackgroundResource", if (index == current) R.drawable.nodex_widget_mode_selected else 0)
            views.setOnClickPendingIntent(mode.view, broadcast(context, provider, MODE + mode.name.uppercase()))
        }

        val (background, word) = when {
            busy -> R.drawable.nodex_widget_power_busy to R.string.widget_working
            connected -> R.drawable.nodex_widget_power_on to R.string.shortcut_disconnect
            else -> R.drawable.nodex_widget_power_off to R.string.shortcut_connect
        }
        views.setInt(R.id.widget_power, "setBackgroundResource", background)
        views.setTextViewText(R.id.widget_power, context.getString(word))
        views.setOnClickPendingIntent(R.id.widget_power, broadcast(context, provider, POWER))
        views.setOnClickPendingIntent(R.id.widget_refresh, broadcast(context, provider, REFRESH))

        // Rates are known only from a sample taken while connected.
        val rates = traffic?.takeIf { connected }
        views.setTextViewText(R.id.widget_up, rates?.let { context.getString(R.string.widget_upload_rate, size(context, it.optLong("up"))) }
            ?: context.getString(R.string.widget_upload_placeholder))
        views.setTextViewText(R.id.widget_down, rates?.let { context.getString(R.string.widget_download_rate, size(context, it.optLong("down"))) }
            ?: context.getString(R.string.widget_download_placeholder))

        // A quota figure JavaScript did not send leaves its field empty.
        fun quota(key: String, full: Int, compact: Int) = (labels.opt(key) as? Number)
            ?.let { context.getString(if (small) compact else full, size(context, it.toLong())) }.orEmpty()
        views.setTextViewText(R.id.widget_amount_up, quota("quotaUp", R.string.widget_quota_up, R.string.widget_quota_up_compact))
        views.setTextViewText(R.id.widget_amount_down, quota("quotaDown", R.string.widget_quota_down, R.string.widget_quota_down_compact))
        views.setTextViewText(R.id.widget_remaining, quota("quotaRemaining", R.string.widget_quota_remaining, R.string.widget_quota_remaining_compact))
        return views
    }

    private fun size(context: Context, bytes: Long) = Formatter.formatShortFileSize(context, bytes)

    private fun broadcast(context: Context, provider: Class<*>, action: String): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(action).setClass(context, provider), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
