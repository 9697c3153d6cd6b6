package widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import core.Logger

/**
 * Keeps the ids of the app's home-screen widgets, as AppWidgetManager lists them for each of the
 * app's widget providers, and asks the providers to update them (on start and when night mode
 * flips, since widget themes follow it).
 */
class WidgetManager(private val context: Context) {
    private val idsByProvider = LinkedHashMap<ComponentName, IntArray>()
    private var started = false

    /** Ids of all the app's widgets, as read last. */
    val widgetIds: IntArray
        get() = idsByProvider.values.flatMap { it.asIterable() }.toIntArray()

    fun start() {
        if (started) return
        started = true
        readIds()
        Logger.log("WidgetManager", "start: %d widget(s)", widgetIds.size)
    }

    fun onNightModeChanged() {
        readIds()
        requestUpdate()
    }

    /** Sends each provider that has widgets an update broadcast for its widget ids. */
    fun requestUpdate() {
        for ((provider, ids) in idsByProvider) {
            if (ids.isEmpty()) continue
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.component = provider
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(intent)
        }
    }

    private fun readIds() {
        idsByProvider.clear()
        val manager = AppWidgetManager.getInstance(context) ?: return
        for (info in manager.installedProviders) {
            val provider = info.provider ?: continue
            if (provider.packageName != context.packageName) continue
            idsByProvider[provider] = manager.getAppWidgetIds(provider) ?: IntArray(0)
        }
    }
}
