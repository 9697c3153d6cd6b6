package widgets

/**
 * Widget host part that AppContext creates once the model has loaded and hands out through
 * getWidgetManager(). The widget ids and their updates are kept by widget.WidgetManager; nothing
 * calls this one yet, so it has no members.
 */
class WidgetHost
