package yo.widget;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * What one widget shows: its entry (kind, location id, controls) and the location it follows,
 * with that location's weather. The location is selected by the entry's location id and kept
 * loading its weather while the model auto-updates.
 */
public class WidgetModel {
    private final WidgetEntry settings;
    private final Location location;
    private final MomentModel momentModel;
    private boolean autoUpdate;

    /** The location took in new weather (after a load's finish): the moment reads it again. */
    private final EventListener<Event> weatherListener = (Event e) -> onWeatherLoaded();

    public WidgetModel(WidgetEntry settings) {
        this.settings = settings;
        this.location = new Location(YoModel.INSTANCE.getLocationManager(), "widget" + settings.widgetId);
        this.momentModel = new MomentModel(location, "widget" + settings.widgetId);
    }

    /** The widget's location now, with its weather, sun and moon; changes are dispatched on its onChange. */
    public MomentModel getMomentModel() {
        return momentModel;
    }

    /** The entry of the widget, as the controllers name it. */
    public WidgetEntry getWidgetEntry() {
        return settings;
    }

    /** Whether it is night at the widget's location, for its background. */
    public StyleState getBackgroundState() {
        return new StyleState(momentModel.isNight());
    }

    public WidgetEntry getSettings() {
        return settings;
    }

    public Location getLocation() {
        return location;
    }

    /** Selects the entry's location and, with auto-update on, keeps its weather loading. */
    public void start(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        location.onWeatherChange.add(weatherListener);
        reloadLocation();
    }

    /** Selects the entry's location again, after the entry's location id was changed. */
    public void reloadLocation() {
        location.select(settings.locationId);
        location.weather.current.setAutoUpdate(autoUpdate);
        location.weather.forecast.setAutoUpdate(autoUpdate);
        momentModel.invalidateAll();
        momentModel.apply();
    }

    /**
     * Whether a widget is drawn dark: the device's night mode (for the device theme) or the night
     * at the widget's location (for its background).
     */
    public static class StyleState {
        public final boolean dark;

        public StyleState(boolean dark) {
            this.dark = dark;
        }

        /** The device's night mode, as the context's configuration has it now. */
        public StyleState(android.content.Context context) {
            this((context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        }
    }

    private void onWeatherLoaded() {
        momentModel.invalidateWeather();
        momentModel.apply();
    }

    public void dispose() {
        location.onWeatherChange.remove(weatherListener);
        momentModel.dispose();
        location.dispose();
    }
}
