package widgets

import android.content.Context
import model.HostModel
import system.AppHolder
import yo.widget.WidgetController
import yo.widget.WidgetEntry

/**
 * The registry of the app's widgets that AppContext creates once the model has loaded and hands
 * out through getWidgetManager(): the controller of each placed widget, made by the factory of
 * its kind. It stands over the model's one widget.WidgetManager, which keeps the widget ids and
 * infos and sends the update broadcasts, and over the model's widget config, which keeps each
 * widget's entry.
 */
class WidgetHost(private val model: HostModel) {
    private val context: Context
        get() = AppHolder.get().context

    private val controllers = LinkedHashMap<Int, WidgetController>()
    private val factories = HashMap<Int, (Context, WidgetEntry) -> WidgetController>()

    /** Makes the controllers of widgets of [type] (1 mini … 6 small clock). */
    fun registerFactory(type: Int, factory: (Context, WidgetEntry) -> WidgetController) {
        factories[type] = factory
    }

    fun getController(widgetId: Int): WidgetController? = controllers[widgetId]

    fun getControllers(): List<WidgetController> = ArrayList(controllers.values)

    /** A new, not yet started controller for [entry], drawing with the saved widget config. */
    fun createController(context: Context, type: Int, entry: WidgetEntry): WidgetController {
        val factory = factories[type] ?: throw IllegalStateException("No controller for widget type $type")
        return factory(context, entry).also { it.setConfig(model.widgetConfig) }
    }

    /** The size of a widget of [type] before the launcher reported one: its cells' default in dp. */
    fun getDefaultSizeInfo(context: Context, type: Int): WidgetSizeInfo = when (type) {
        2 -> WidgetSizeInfo(40, 40, 70, 70)
        3, 5 -> WidgetSizeInfo(250, 110, 320, 150)
        4 -> WidgetSizeInfo(250, 40, 320, 70)
        6 -> WidgetSizeInfo(110, 110, 150, 150)
        else -> WidgetSizeInfo(110, 40, 150, 70)
    }

    /**
     * A widget was set up: its info goes to the widget manager, its entry to the saved config,
     * and its controller (made when its kind has a factory) follows the new location.
     */
    fun registerWidget(type: Int, widgetId: Int, locationId: String, showControls: Boolean) {
        model.getWidgetManager().registerWidget(type, widgetId, locationId, showControls)
        val config = model.widgetConfig
        val entry = config.getWidgetEntry(widgetId)?.takeIf { it.type == type } ?: WidgetEntry(widgetId, type, locationId)
        entry.locationId = locationId
        entry.isShowControls = showControls
        config.addWidgetEntry(entry)
        config.save(context)
        val controller = controllers[widgetId]
        if (controller != null) {
            controller.reloadLocation()
        } else if (factories.containsKey(type)) {
            controllers[widgetId] = createController(context, type, entry).also { it.start() }
        }
    }

    /**
     * The controller of a placed widget, made and started on first use (after a restart) from
     * the widget's saved entry, or from the widget manager's info of it; null when the widget has
     * neither (not configured yet) or its kind has no factory.
     */
    fun getOrCreateController(type: Int, widgetId: Int): WidgetController? {
        controllers[widgetId]?.let { return it }
        if (!factories.containsKey(type)) return null
        val config = model.widgetConfig
        var entry = config.getWidgetEntry(widgetId)?.takeIf { it.type == type }
        if (entry == null) {
            val info = model.getWidgetManager().getInfo(widgetId)?.takeIf { it.style == type } ?: return null
            entry = WidgetEntry(widgetId, type, info.locationId)
            entry.isShowControls = info.showControls
            config.addWidgetEntry(entry)
            config.save(context)
        }
        return createController(context, type, entry).also {
            controllers[widgetId] = it
            it.start()
        }
    }

    /** A widget was removed from the home screen: its controller, entry and info are dropped. */
    fun removeWidget(widgetId: Int) {
        controllers.remove(widgetId)?.dispose()
        val config = model.widgetConfig
        if (config.getWidgetEntry(widgetId) != null) {
            config.removeWidgetEntry(widgetId)
            config.save(context)
        }
        model.getWidgetManager().unregisterWidget(widgetId)
    }

    /** Asks every placed widget to update. */
    fun requestUpdate() {
        model.getWidgetManager().requestUpdate()
    }
}
