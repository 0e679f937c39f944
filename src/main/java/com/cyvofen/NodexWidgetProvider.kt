/*
 * Routes widget broadcasts to NodexWidgets: every update, deletion or resize makes it rebuild its
 * instance list, and updates also refresh the VPN tile connection.
 */
package com.cyvofen

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

abstract class NodexWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only actions that perform does not claim reach AppWidgetProvider's own dispatch to the
        // callbacks below.
        if (!NodexWidgets.perform(intent.action)) super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        NodexWidgets.refreshInstances()
        NodexVpnService.refreshTileConnection()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        NodexWidgets.refreshInstances()
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, newOptions: Bundle) {
        NodexWidgets.refreshInstances()
    }
}
