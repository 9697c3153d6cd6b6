package style;

import android.widget.RemoteViews;

import app.widget.util.RemoteViewTint;
import app.widget2.IconSetStyler;
import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.widget.WidgetConfig;
import yo.widget.WidgetModel.StyleState;

/**
 * Draws the widget config on a widget's RemoteViews: the background (colour and transparency),
 * the weather icon of the icon set, and the tint of the buttons.
 */
public final class WidgetStyler {
    private WidgetStyler() {
    }

    /**
     * The config's background colour at its transparency. The "dark colour" theme darkens the
     * colour while it is night at the widget's location.
     */
    public static void applyBackground(RemoteViews views, int viewId, WidgetConfig config, StyleState state) {
        int color = config.backgroundColor & 0xffffff;
        if (config.theme == WidgetConfig.ThemeType.THEME_DARK_COLOR && state != null && state.dark) {
            int r = ((color >> 16) & 0xff) / 2;
            int g = ((color >> 8) & 0xff) / 2;
            int b = (color & 0xff) / 2;
            color = (r << 16) | (g << 8) | b;
        }
        int alpha = Math.round(config.getBackgroundAlpha() * 255f);
        RemoteViewTint.setBackgroundColor(views, viewId, (alpha << 24) | color);
    }

    /** The weather icon of the moment's weather in the icon set [iconKey]; hidden without weather. */
    public static void applyWeatherIcon(RemoteViews views, int viewId, String iconKey, MomentModel momentModel) {
        MomentWeather weather = momentModel.getWeather();
        boolean hasWeather = weather.have && !weather.isExpired();
        views.setViewVisibility(viewId, hasWeather ? 0 : 4);
        if (!hasWeather) return;
        int iconId = IconSetStyler.INSTANCE.getDefaultValue() + new WeatherIconPicker().pickForDayTime(weather, momentModel.isNight());
        IconSetStyler.INSTANCE.applyIconSet(views, viewId, iconKey, iconId);
    }

    /**
     * The buttons' tint: the config's text colour, or under the device theme white in night mode
     * and dark grey in day mode.
     */
    public static void applyTheme(RemoteViews views, WidgetConfig config, StyleState state) {
        int tint;
        if (config.theme == WidgetConfig.ThemeType.THEME_DEVICE) {
            tint = state != null && state.dark ? 0xffffffff : 0xff424242;
        } else {
            tint = config.textColor | 0xff000000;
        }
        RemoteViewTint.setColorFilterOpaque(views, R.id.btn_configuration, tint);
        RemoteViewTint.setColorFilterOpaque(views, R.id.btn_refresh, tint);
    }
}
