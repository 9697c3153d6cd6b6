package widget

/**
 * One home-screen widget of the app as [WidgetManager] keeps it: its id, its style (the widget
 * type that was set up) and the location it shows ("#home" or a location id).
 */
class WidgetInfo(
    val widgetId: Int,
    val style: Int,
    val locationId: String,
    val showControls: Boolean
) {
    override fun toString(): String = "widgetId=$widgetId, style=$style, locationId=$locationId"
}
