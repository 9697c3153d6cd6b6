package widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import core.Logger
import rs.lib.mp.event.Signal

/**
 * Keeps the ids of the app's home-screen widgets, as AppWidgetManager lists them for each of the
 * app's widget providers, and asks the providers to update them (on start and when night mode
 * flips, since widget themes follow it). It also keeps each widget's info (style and location),
 * as the widget's setup registered it, in its own preferences; onChange tells when they change.
 */
class WidgetManager(private val context: Context) {
    private val idsByProvider = LinkedHashMap<ComponentName, IntArray>()
    private var started = false
    private val infos = LinkedHashMap<Int, WidgetInfo>()
    private var infosLoaded = false

    /** Dispatched when a widget info is added, changed or dropped. */
    val onChange = Signal<Any?>()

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
        dropRemovedInfos()
    }

    /** The infos of the app's widgets, in the order they were registered. */
    fun getInfos(): List<WidgetInfo> {
        loadInfos()
        return ArrayList(infos.values)
    }

    fun getInfo(widgetId: Int): WidgetInfo? {
        loadInfos()
        return infos[widgetId]
    }

    /**
     * Keeps the info of a widget that was set up: its [type] (style), the location it shows and
     * whether it shows its controls.
     */
    fun registerWidget(type: Int, widgetId: Int, locationId: String, showControls: Boolean) {
        loadInfos()
        val info = WidgetInfo(widgetId, type, locationId, showControls)
        infos[widgetId] = info
        prefs().edit().putString(KEY_PREFIX + widgetId, encode(info)).apply()
        onChange.dispatch(null)
    }

    /** Forgets the info of a widget that was removed from the home screen. */
    fun unregisterWidget(widgetId: Int) {
        loadInfos()
        if (infos.remove(widgetId) == null) return
        prefs().edit().remove(KEY_PREFIX + widgetId).apply()
        onChange.dispatch(null)
    }

    /**
     * Infos of widgets that no provider lists any more are dropped; when no provider of the app
     * is installed nothing is known, and the infos stay.
     */
    private fun dropRemovedInfos() {
        if (idsByProvider.isEmpty()) return
        loadInfos()
        val ids = widgetIds.toSet()
        val removed = infos.keys.filter { it !in ids }
        if (removed.isEmpty()) return
        val editor = prefs().edit()
        for (id in removed) {
            infos.remove(id)
            editor.remove(KEY_PREFIX + id)
        }
        editor.apply()
        onChange.dispatch(null)
    }

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loadInfos() {
        if (infosLoaded) return
        infosLoaded = true
        for ((key, value) in prefs().all) {
            if (!key.startsWith(KEY_PREFIX) || value !is String) continue
            val id = key.removePrefix(KEY_PREFIX).toIntOrNull() ?: continue
            decode(id, value)?.let { infos[id] = it }
        }
    }

    companion object {
        private const val PREFS = "widget_infos"
        private const val KEY_PREFIX = "widget_"

        /** "style|showControls|locationId"; the location id comes last, as it may hold any character. */
        private fun encode(info: WidgetInfo): String = "${info.style}|${info.showControls}|${info.locationId}"

        private fun decode(widgetId: Int, value: String): WidgetInfo? {
            val parts = value.split("|", limit = 3)
            if (parts.size < 3) return null
            val style = parts[0].toIntOrNull() ?: return null
            return WidgetInfo(widgetId, style, parts[2], parts[1].toBoolean())
        }
    }
}
