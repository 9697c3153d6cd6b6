package controllers;

/**
 * A widget controller that redraws itself when the widget settings (theme, colours, corners)
 * change; the configuration screen tells it so.
 */
public interface ConfigurableWidgetController {
    void onSettingsChanged();
}
