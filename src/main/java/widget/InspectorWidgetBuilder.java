/*
 * Turns one location's moment weather into a SmallInspectorWidget content object, and on a
 * location intent switches the app's current location to the widget's. build() reads the public
 * settings field in each of its three steps (applySettings, applyBackground, fillDetails), so
 * settings must be assigned before build() is called. The enabled flag decides whether fillDetails
 * attaches the tap intent, so setEnabled should come before build() as well. onLocationIntent
 * relies on updateLocationIfChanged, which compares the requested id and this builder's moment
 * with the location controller's current state.
 */
package widget;

import app.host.startup.AppContext;

import system.AppHolder;

import app.units.Localizer;
import units.UnitLabelFormatter;

import forecast.WidgetContent;
import app.forecast.ForecastLayout;
import app.forecast.WidgetSettings;

import app.widget2.IconSetStyler;

import locations.LocationController;

import util.Check;

import i18n.Strings;

import android.app.PendingIntent;

import app.debug.IntentFactory;
import app.device.PendingIntentUtils;
import android.content.Context;
import android.content.Intent;

import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;
import yo.widget.WidgetController;
import yo.widget.WidgetConfig;

public class InspectorWidgetBuilder {
    private final Location location;
    private final MomentModel momentModel;

    /**
     * Defaults to false, so a built widget gets no tap intent until setEnabled(true) is called.
     */
    private boolean enabled;

    private Context context;


    public ForecastLayout styleSettings;

    /**
     * Must be non-null before build(), because accent colour, alpha, location name, corner style
     * and text colour are all read from it.
     */
    public WidgetSettings settings;

    public InspectorWidgetBuilder(MomentModel momentModel, Location location) {
        this.context = AppHolder.get().getContext();
        this.location = location;
        this.momentModel = momentModel;
    }

    /**
     * A new picker is created on each call, and it picks the day or night icon id for the given
     * weather.
     */
    private int pickIconId(MomentWeather momentWeather, boolean isNight) {
        return new WeatherIconPicker().pickForDayTime(momentWeather, isNight);
    }

    private void applySettings(SmallInspectorWidget smallInspectorWidget) {
        smallInspectorWidget.backgroundColor = this.settings.accentColor;
        smallInspectorWidget.alpha = this.settings.backgroundAlpha;
    }

    private void fillDetails(SmallInspectorWidget smallInspectorWidget) {
        MomentWeather weather = this.momentModel.getWeather();
        // Weather counts as usable only when it is present and not expired, and the same test
        // gates the wind and feels-like lines below.
        smallInspectorWidget.hasWeather = weather.have && !weather.isExpired();
        smallInspectorWidget.iconName = this.settings.locationName;
        boolean isNight = this.momentModel.isNight();
        // The picked icon id is added to the icon set's default offset, giving the index that
        // SmallInspectorWidget passes to IconSetStyler.
        smallInspectorWidget.iconIndex = IconSetStyler.INSTANCE.getDefaultValue() + pickIconId(weather, isNight);


        // With no usable weather, or when formatWind returns null, windText stays null and
        // SmallInspectorWidget keeps the layout's own text for that line.
        if (weather.have && !weather.isExpired()) {
            String formatWind = formatWind(weather);

            if (formatWind != null) {
                smallInspectorWidget.windText = Strings.get("Wind") + " " + formatWind;

            }
        }


        if (weather.have && !weather.isExpired()) {
            String formatFeelsLike = WeatherUtil.formatFeelsLike(weather);
            if (formatFeelsLike != null) {
                smallInspectorWidget.feelsLikeText = formatFeelsLike;
            }
        }
        // The temperature is formatted whether or not the weather is usable.
        smallInspectorWidget.temperatureText = WeatherUtil.formatTemperature(weather, false, true);

        // A tap opens the app at the widget's location.
        PendingIntent intentService = PendingIntentUtils.getActivityPendingIntent(this.context, ++WidgetController.requestCounter, IntentFactory.createLocationIntent(this.context, this.location.getId(), null, null), PendingIntent.FLAG_UPDATE_CURRENT);
        // The pending intent is created and the shared request counter advanced on every call, but
        // clickIntent is set only when enabled and otherwise stays null.
        if (isEnabled()) {
            smallInspectorWidget.clickIntent = intentService;
        }
    }

    private void applyBackground(SmallInspectorWidget smallInspectorWidget) {

        // Rounded corners select the top-rounded drawable; otherwise the square one is used.
        smallInspectorWidget.backgroundRes = (this.settings.roundedCorners) ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        smallInspectorWidget.textColor = this.settings.textColor;
    }

    /**
     * Builds "speed[-gusts] unit" and then either the "Variable" string or "(direction)",
     * returning null only when the speed is NaN. For example, speed 5 with gusts 9 and direction
     * 270 gives the formatted "5-9", then the unit label, then the formatted direction in
     * parentheses. A NaN direction ends the text after the unit.
     */
    protected String formatWind(MomentWeather momentWeather) {
        Wind wind = momentWeather.wind;
        float speed = wind.speed.getValue();
        if (Float.isNaN(speed)) {
            return null;
        }
        String format = Localizer.formatValue("wind_speed", Math.abs(speed), false);

        float gusts = wind.gustsSpeed.getValue();

        // Show gusts as a range only when they differ from the mean speed
        if (!Float.isNaN(gusts)) {


            // Gusts within 0.01 of the mean speed are not shown, so speed 5.0 with gusts 5.005
            // prints a single value. Absolute values are compared, so signs are ignored.
            if (Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
                format = format + "-" + Localizer.formatValue("wind_speed", Math.abs(gusts), false);
            }
        }




        format = format + " " + UnitLabelFormatter.format(Localizer.getCurrent().getUnit("wind_speed"));

        WindDirection windDirection = wind.direction;
        if (windDirection.variable) {
            return format + " " + Strings.get("Variable");
        }
        float direction = windDirection.getValue();

        if (Float.isNaN(direction)) {
            return format;
        }
        return format + " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
    }

    /**
     * Runs settings, background and details in that order on a fresh widget, so every call returns
     * a new object.
     */
    public WidgetContent build() {
        SmallInspectorWidget smallInspectorWidget = new SmallInspectorWidget();

        smallInspectorWidget.useDeviceTheme = this.settings.theme == WidgetConfig.ThemeType.THEME_DEVICE;

        
        applySettings(smallInspectorWidget);

        applyBackground(smallInspectorWidget);

        fillDetails(smallInspectorWidget);
        return smallInspectorWidget;
    }

    /**
     * Returns early without a moment model or without a "locationId" extra. When
     * updateLocationIfChanged switches the location it returns at once; otherwise it asks the
     * widget manager for an update.
     */
    public void onLocationIntent(Intent intent) {
        if (this.momentModel == null) {
            return;
        }
        String string = intent.getExtras().getString("locationId");


        if (string == null) {
            return;
        }

        if (updateLocationIfChanged(string)) {
            return;
        }
        AppContext.getInstance().getWidgetManager().requestUpdate();

    }


    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false until app startup has finished. Also returns false when the controller's
     * moment equals this model's moment and the requested id matches the current id or its
     * resolved form. Otherwise it sets the controller to the requested id with this moment and
     * returns true.
     */
    protected boolean updateLocationIfChanged(String changeToLocationId) {
        if (!AppContext.getInstance().isStartupFinished()) {

            return false;
        }
        LocationController locationController = AppContext.getInstance().getLocationController();
        Moment moment = this.momentModel.getMoment();
        LocationManager locationManager = AppContext.getInstance().getModel().getLocationManager();
        String currentLocationId = locationController.getCurrentLocationId();

        String resolvedId = locationManager.resolveId(currentLocationId);

        if (locationController.getCurrentMoment().equals(moment)
                && (Check.isSameId(currentLocationId, changeToLocationId) || Check.isSameId(resolvedId, changeToLocationId))) {
            return false;
        }

        locationController.setLocation(changeToLocationId, moment);
        return true;
    }
}
