/*
 * Flattens a widget config into the plain fields the forecast controller reads while styling
 * cells.
 */
package app.forecast;

import system.AppHolder;

import yo.widget.WidgetConfig;
import yo.widget.WidgetEntry;

public class WidgetSettings {
    public WidgetConfig.ThemeType theme;
    public float backgroundAlpha;
    public int textColor;
    public int accentColor;
    public int highlightColor;
    public String locationName;
    public boolean roundedCorners;
    public boolean configured;
    public boolean darkTheme;

    /**
     * highlightColor is a copy of the text colour, and settings made here always count as
     * configured. darkTheme is true for the dark and dark-colour themes only.
     */
    public static WidgetSettings fromSettings(WidgetConfig widgetConfig, WidgetEntry entry) {
        WidgetSettings settings = new WidgetSettings();
        settings.theme = widgetConfig.theme;
        settings.backgroundAlpha = widgetConfig.getBackgroundAlpha();
        settings.textColor = widgetConfig.textColor;
        // The cells' background colour.
        settings.accentColor = widgetConfig.backgroundColor;
        settings.highlightColor = widgetConfig.textColor;
        // The icon set that the cells draw the weather with.
        settings.locationName = widgetConfig.getIconStyle(AppHolder.get().getContext());
        settings.roundedCorners = widgetConfig.roundedCorners;
        settings.configured = true;
        settings.darkTheme = settings.theme == WidgetConfig.ThemeType.THEME_DARK || settings.theme == WidgetConfig.ThemeType.THEME_DARK_COLOR;

        return settings;
    }
}
