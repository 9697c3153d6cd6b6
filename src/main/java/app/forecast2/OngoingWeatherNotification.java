/*
 * Builds the custom RemoteViews and text for an ongoing weather notification from the location and
 * moment weather held in a NotificationMoment. The constructor sets up a NotificationRenderer with
 * a time bar style, a pixel width taken from the screen, an eight-column cap and two factories for
 * item clicks. applyTo then fills a NotificationCompat.Builder with a standard view, an optional
 * big view, a temperature small icon and title text. populateWeatherViews fills the shared
 * current-weather layout for every view. Clicks lead to the main or location screen, broadcast an
 * update or a forecast item selection, or open location permission setup.
 */
package app.forecast2;

import app.host.startup.AppContext;

import actions.ItemIntentFactory;
import actions.ItemIntentSource;

import app.units.UnitSystem;
import app.units.Localizer;
import app.units.TemperatureConverter;
import units.UnitLabelFormatter;

import util.TextBreaker;

import theme.ThemePalette;

import time.TimeUtils;

import system.AppHolder;
import core.Logger;

import display.DensityUtils;

import app.widget.util.RemoteViewTint;

import app.device.ContextUtils;
import app.device.DimensionUtils;
import app.device.PendingIntentUtils;

import app.debug.IntentFactory;

import app.bridge.BuildFlags;
import app.config.ConnectivityMonitor;

import notification.NotificationOptions;

import i18n.Strings;

import subscription.SubscriptionNavigator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import yo.app.AppResources;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.SkyDescriptionLocale;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.icon.WeatherIcon;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;

public class OngoingWeatherNotification {
    private final OngoingNotificationService service;
    /**
     * Read on every render and intent build; its location id goes into every location-related
     * intent and extra.
     */
    protected NotificationMoment state;
    /**
     * Builds the big view's forecast rows. It is created once with the location and moment the
     * state held at construction.
     */
    private NotificationRenderer renderer;
    /**
     * Read by populateWeatherViews only below API level S to decide whether the configure button
     * is visible. applyCurrentWeatherSection sets it true for its own fill and resets it to false
     * afterwards.
     */
    private boolean configureVisible;
    /**
     * Chooses between a renderer big view with a current-weather section and, on API 24 or higher,
     * a second standard view.
     */
    private boolean bigContent;
    /**
     * Derived once from the notification theme. Each of its colours is applied only when it is not
     * null, otherwise the layout's own colour stays.
     */
    private final ThemePalette palette;

    public OngoingWeatherNotification(OngoingNotificationService service, NotificationMoment state) {
        this.service = service;
        this.state = state;
        this.palette = ThemePalette.fromTheme(NotificationOptions.theme);

        // For today's item, a free licence gets the subscription screen and other licences get the
        // forecast screen for that date. Later days send a package-scoped broadcast with the
        // location id, position and formatted date. Date and broadcast intents use
        // itemRequestCode, so position 0 gets code 1 and position 3 gets code 4, keeping one
        // PendingIntent per column.
        ItemIntentFactory itemIntentFactory = new ItemIntentFactory() {
            @Override
            public PendingIntent createItemIntent(int position, boolean isToday, LocationInfo info, long time) {
                if (isToday) {
                    if(isFreeLicense()) {
                        return this.buildDetailIntent(service);
                    }
                    return buildForecastIntent(time, itemRequestCode(position));
                }
                Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
                intent.setPackage(service.getPackageName());
                intent.putExtra("locationId", OngoingWeatherNotification.this.state.getLocation().getId());
                intent.putExtra("extra_item_id", position);
                intent.putExtra("date", TimeUtils.formatDate(time));
                return PendingIntentUtils.getBroadcastPendingIntent(service, itemRequestCode(position),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Uses the fixed request code 31 whatever the position, so all today items share this
            // one subscription PendingIntent in the free case.
            public PendingIntent buildDetailIntent(Context context) {
                return PendingIntentUtils.getActivityPendingIntent(
                    context,
                    31,
                    SubscriptionNavigator.createIntent(context, 2),
                    134217728
                );
            }

        };
        // Detail clicks go to createItemIntent, which draws its codes from detailRequestCode (20 +
        // position) rather than from the item factory's position + 1.
        ItemIntentSource itemIntentSource = (position, isToday, location, time)
            -> this.createItemIntent(position, isToday, location, time);

        // The style must exist before the renderer, which takes it as a constructor argument.
        TimeBarStyle timeBarStyle = createStyle();
        renderer = new NotificationRenderer(
            service,
            state.getLocation(),
            state.getMoment(),
            timeBarStyle,
            itemIntentFactory,
            itemIntentSource
        );
        renderer.setFreeLicense(isFreeLicense());

        // Width trace: a 400 dp screen on a large-screen device becomes 220 dp. At density 2 that
        // is 440 px, and on API 31 or higher 2 × 48 dp (192 px) is taken off, leaving 248 px.
        int width = DensityUtils.screenWidthDp(service);
        if (service.getResources().getBoolean(AppResources.bool.large_screen)){
            width = Math.round((float)width * 0.55F);
        }
        width = DimensionUtils.dpToPx(service, width);
        if (Build.VERSION.SDK_INT >= 31){
            width -= 2 * DimensionUtils.dpToPx(service, 48);
        }
        renderer.setWidth(width);
        // Caps the forecast row at eight cells whatever width is left.
        renderer.setMaxColumns(8);
    }

    /**
     * The same main-activity intent as buildAppIntent with the permission action added. It is used
     * by the content click in applyTo, the warning row and the enable button.
     */
    private PendingIntent buildLocationPermissionIntent() {
        Intent forecastIntent = IntentFactory.createMainIntent(this.service);
        forecastIntent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
        return PendingIntentUtils.getActivityPendingIntent(this.service, 32, forecastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildAppIntent() {
        Intent forecastIntent = IntentFactory.createMainIntent(this.service);
        return PendingIntentUtils.getActivityPendingIntent(this.service, 32, forecastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps a bearing onto 16 sectors. For example, 90 gives 16 × 90 / 360 = 4, so "narrow_4", and
     * 359 gives 15.95, which truncates to "narrow_15".
     */
    private String windArrowName(float dir) {
        return "narrow_" + ((int) ((16F * dir) / 360F));
    }

    /**
     * Opens the location screen for the moment's date. The request code comes from the caller, so
     * each forecast column keeps its own PendingIntent.
     */
    private PendingIntent buildForecastIntent(long moment, int requestCode) {
        String locationId = this.state.getLocation().getId();
        String dateString = TimeUtils.formatDate(moment);
        Intent intent = IntentFactory.createLocationIntent(this.service, locationId, dateString, null);
        return PendingIntentUtils.getActivityPendingIntent(
                service,
                requestCode,
                intent,
                134217728);
    }

    /**
     * A package-scoped broadcast with fixed code 42, attached to the refresh image when location
     * services are on.
     */
    private PendingIntent buildUpdateIntent() {
        Intent broadcastIntent = new Intent("yo.notification.UPDATE");
        broadcastIntent.setPackage(this.service.getPackageName());
        return PendingIntentUtils.getBroadcastPendingIntent(this.service, 42, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Offer and text colours come from a palette rebuilt here from the theme string. Only the
     * night theme changes the font name, to "colorBright".
     */
    private TimeBarStyle createStyle() {
        TimeBarStyle style = new TimeBarStyle();
        style.showOffer = true;
        style.labelSize = AppResources.layout.forecast_notification_time_cell;
        style.cellHeight = AppResources.layout.forecast_live_day_cell_layout;
        style.iconSize = AppResources.layout.forecast_day_cell_layout;
        style.showIcons = false;
        style.cellWidth = AppResources.layout.forecast_notification_layout;
        style.bold = true;
        // ORing with 0xff000000 forces full opacity. For example, an accent of 0x2196F3 becomes
        // 0xFF2196F3.
        style.baseColor = NotificationRenderer.DEFAULT_ACCENT_COLOR | 0xff000000;
        style.fontName = "color";
        String strTheme = NotificationOptions.theme;
        ThemePalette tp = ThemePalette.fromTheme(strTheme);
        style.offerColor = tp.backgroundColor;
        style.textColor = tp.bottomColor;
        switch (strTheme) {
            case "day":
                style.gravity = -10122588;
                break;
            case "night":
                style.gravity = -10122588;
                style.fontName = "colorBright";
                break;
            default:
                style.gravity = -10122588;
        }
        return style;
    }

    /**
     * All four must hold: API 30 or higher, background location not granted, the location id is
     * "#home", and either geo location is enabled or no fixed home is defined. A fixed home with
     * geo location off needs no background access, so the result is false in that case.
     */
    private boolean needsBackgroundLocation() {
        var buildFlags = BuildFlags.INSTANCE;
        var locationManager = AppContext.getInstance().getModel().getLocationManager();
        String locationId = this.state.getLocation().getId();
        boolean api30OrAbove = Build.VERSION.SDK_INT >= 30;
        boolean backgroundLocationGranted = ContextCompat.checkSelfPermission(this.service, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
        boolean homeLocation = "#home".equals(locationId);
        boolean geoLocationEnabled = locationManager.isGeoLocationEnabled();
        boolean fixedHomeDefined = locationManager.isFixedHomeDefined();
        return api30OrAbove && !backgroundLocationGranted && homeLocation && (geoLocationEnabled || !fixedHomeDefined);
    }

    private boolean isFreeLicense() {
        return YoModel.INSTANCE.getLicenseManager().isFree();
    }

    /**
     * The formatted time goes into the location intent and, through putLocationExtras, into a
     * "time" extra. A moment of 0 leaves out only the extra.
     */
    private PendingIntent createItemIntent(int position, boolean isToday, LocationInfo location, long moment) {
        Intent intent;
        String timeString = TimeUtils.formatTime(moment);
        String locationId = state.getLocation().getId();
        intent = IntentFactory.createLocationIntent(service, locationId,  null, timeString);
        putLocationExtras(intent, location, moment);
        return PendingIntentUtils.getActivityPendingIntent(
                service,
                detailRequestCode(position),
                intent,
                134217728);
    }

    /**
     * On API 31 or higher the first forecast row gets a top margin first. The section is then
     * rebuilt from a fresh inner layout with the configure flag raised only for that fill, so
     * later standard views keep the button hidden.
     */
    private void applyCurrentWeatherSection(RemoteViews outerView) {
        final int API_31 = 31;
        if (Build.VERSION.SDK_INT >= API_31){
            int marginType = 1;

            // set the top margin of the forecast row
            outerView.setViewLayoutMarginDimen(AppResources.id.forecast_row1, marginType, AppResources.dimen.base_content_margin);
        }

        RemoteViews innerView = new RemoteViews(this.service.getPackageName(), AppResources.layout.notification_layout);
        this.setConfigureVisible(true);
        this.populateWeatherViews(innerView);

        // Clearing the container first makes sure the section holds only the newly built layout.
        outerView.removeAllViews(AppResources.id.current_weather_section);
        outerView.addView(AppResources.id.current_weather_section, innerView);
        this.setConfigureVisible(false);
    }

    /**
     * Sets the collapsed view and small icon first, then the big view, then the text fallbacks.
     * The title, text and content click are applied only when the install version code is at least
     * 783 and the store is not the one excluded below.
     */
    public void applyTo(NotificationCompat.Builder builder) {
        GeneralOptions o = GeneralOptions.INSTANCE;
        final int VERSION_C10_OPT_N = 783;
        int version = o.getInstallVersionCode();
        RemoteViews outerView = createStandardView();
        builder.setContent(outerView);
        builder.setSmallIcon(this.getSmallIconResId());
        RemoteViews innerView;
        // A big view from the renderer gets the current-weather section added. Without bigContent,
        // API 24 and higher still gets a standard view as the expanded content.
        if (this.bigContent) {
            innerView = this.renderer.createBigView();
            this.applyCurrentWeatherSection(innerView);
            builder.setCustomBigContentView(innerView);

        } else if (Build.VERSION.SDK_INT >= 24){
            builder.setCustomBigContentView(this.createStandardView());
        }

        // The text is built by prepending. With wind and feels-like present it reads "Wind <wind>
        // <feels-like> <location>", and with no valid weather it is just the location title, or
        // empty when the location has no id.
        MomentWeather w = this.state.getMomentModel().getWeather();
        Location location = this.state.getLocation();
        String locationName = "";
        boolean noLocationId = (location.getId() == null);
        if (!noLocationId) {
            locationName = location.getInfo().formatTitle();
        }
        String weatherTemp = locationName;
        if (w.have && !w.isExpired()) {
            String windString = this.getWindText(w);
            if (w.feelsLikeTemperature.isProvided()) {
                weatherTemp = WeatherUtil.formatFeelsLike(w) + " " + weatherTemp;
            }
            if (windString != null) {
                weatherTemp = Strings.translate("Wind") + " " + windString + " " + weatherTemp;
            }
        }
        // "?" stays the title unless the weather is present and not expired.
        String contentTitle = "?";
        if (w.have && !w.isExpired()) {
            contentTitle = SkyDescriptionLocale.get(w.sky.description.getValue());
        }
        PendingIntent contentIntent = this.buildAppIntent();
        // The permission prompt replaces title, text and click target whenever background location
        // is needed, whatever the weather.
        if (this.needsBackgroundLocation()) {
            contentTitle = Strings.translate("Tap to setup");
            weatherTemp = Strings.translate("Location permission required");
            contentIntent = this.buildLocationPermissionIntent();
        }
        if (version >= VERSION_C10_OPT_N && YoModel.store != Store.HUAWEI) {
            builder.setContentTitle(contentTitle);
            builder.setContentText(weatherTemp);
            builder.setContentIntent(contentIntent);
        }
    }

    /**
     * Wraps a fresh current-weather layout in the standard container. applyTo calls it twice when
     * bigContent is false on API 24 or higher, building two independent copies.
     */
    public RemoteViews createStandardView() {
        RemoteViews result = new RemoteViews(this.service.getPackageName(), AppResources.layout.standard_notification_layout);
        RemoteViews weatherView = new RemoteViews(this.service.getPackageName(), AppResources.layout.notification_layout);
        this.populateWeatherViews(weatherView);
        result.removeAllViews(AppResources.id.notification_container);
        result.addView(AppResources.id.notification_container, weatherView);
        return result;
    }

    /**
     * Returns a drawable name for the small icon. The temperature is converted from the "cwf" unit
     * system to the current one, clamped to −60…130 and rounded, then written as "t<n>" or "t_<abs
     * n>". For example, 21.6 gives "t22", −5.4 gives "t_5" and 140 gives "t130". An expired or NaN
     * temperature gives the transparent icon instead.
     */
    protected String getIconName() {
        MomentModel momentModel = this.state.getMomentModel();
        MomentWeather w = momentModel.getWeather();
        float temperatureInC = w.temperature.getValue();
        UnitSystem cwfStrings = Localizer.getById("cwf");
        float temperatureDegree = TemperatureConverter.INSTANCE.convert(cwfStrings.getUnit("temperature"), Localizer.getCurrent().getUnit("temperature"), temperatureInC);
        if (w.isExpired()) {
            // Expired weather is logged with its update time in the location's time zone, then
            // forced to NaN so the temperature icon is hidden.
            Logger.debug("OngoingNotification.weather.isExpired, temperature hidden. updateTime.local=" + TimeUtils.formatTime(TimeUtils.toLocalTime(w.updateTime.value, momentModel.getLocation().getInfo().getTimeZone())));
            temperatureDegree = Float.NaN;
        }
        if (!Float.isNaN(temperatureDegree)) {
            int temp;
            String tempSuffix;
            if (temperatureDegree >= 0.0F) {
                if (temperatureDegree > 130.0F) {
                    temp = 130;
                } else {
                    temp = Math.round(temperatureDegree);
                }
            } else if (temperatureDegree < -60.0F) {
                temp = -60;
            } else {
                temp = Math.round(temperatureDegree);
            }
            if (temp >= 0) {
                tempSuffix = "t" + Integer.toString(temp);
            } else {
                tempSuffix = "t_" + Integer.toString(Math.abs(temp));
            }
            return tempSuffix;
        } else {
            return "ic_yowindow_transparent";
        }
    }

    /**
     * Returns null when speed is NaN, which callers treat as no wind. For example, speed 5 with
     * gusts 9 gives "5-9 <unit> (<direction>)". A variable direction appends the translated
     * "Variable" instead of a bearing.
     */
    protected String getWindText(MomentWeather weather) {
        Wind wind = weather.wind;
        float speed = wind.speed.getValue();
        if (Float.isNaN(speed)){
            return null;
        }
        String windString = Localizer.formatValue("wind_speed", Math.abs(speed), false);
        float gustsSpeed = wind.gustsSpeed.getValue();
        // Gusts are added only when their magnitude differs from the speed by more than 0.01, so
        // equal values are not shown as a range.
        if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
            windString = windString + "-" + Localizer.formatValue("wind_speed", Math.abs(gustsSpeed), false);
        }
        windString += " " + UnitLabelFormatter.format(Localizer.getCurrent().getUnit("wind_speed"));
        WindDirection dir = wind.direction;
        if (dir.variable) {
            windString = windString + " " + Strings.translate("Variable");
        } else {
            float windDirection = dir.getValue();
            if (!Float.isNaN(windDirection)) {
                windString = windString + " (" + WeatherUtil.formatWindDirection(windDirection, true, false) + ")";
            }
        }
        return windString;
    }

    /**
     * Position 0 becomes 1, so item codes start at 1.
     */
    protected int itemRequestCode(int position) {
        return position + 1;
    }

    /**
     * Resolves the name from getIconName by lookup. An unknown name yields 0 from getIdentifier.
     */
    public int getSmallIconResId() {
        String name = this.getIconName();
        return this.service.getResources().getIdentifier(name, "drawable", this.service.getPackageName());
    }

    /**
     * Position 3 gives 23. This is the code range for detail clicks built by createItemIntent.
     */
    protected int detailRequestCode(int position) {
        return 20 + position;
    }

    public void setConfigureVisible(boolean value) {
        this.configureVisible = value;
    }

    public void setBigContent(boolean value) {
        this.bigContent = value;
    }

    public void setLayoutVariant(int value) {
        this.renderer.setLayoutVariant(value);
    }

    /**
     * A date of 0 means no forecast time, so only the location id is added.
     */
    protected void putLocationExtras(Intent intent, LocationInfo location, long longForecastDate) {
        intent.putExtra("locationId", this.state.getLocation().getId());
        if (longForecastDate != 0L) {
            intent.putExtra("time", TimeUtils.formatTime(longForecastDate));
        }
    }

    /**
     * Fills one current-weather layout: icon, precipitation chance, wind arrow, top and bottom
     * text, temperature, configure button, theme background, and the location-permission row. It
     * finishes by pointing the current-weather area at the main screen. Both createStandardView
     * and applyCurrentWeatherSection rely on it.
     */
    protected void populateWeatherViews(RemoteViews view) {
        //region weather icon
        MomentModel momentModel = this.state.getMomentModel();
        MomentWeather w = momentModel.getWeather();
        // A picked icon of −1 falls back to the default drawable name but still counts as not ok,
        // as does the unsupported icon id. Either way the icon and its background get the same
        // hidden visibility.
        int icon = new WeatherIconPicker().pickForDayTime(w, momentModel.isNight());
        String iconName;
        if (icon != -1) {
            String iconSuffix = TextBreaker.iconIdToString(icon);
            iconName = "weather_icons_color_large_" + iconSuffix;
        } else {
            iconName = "ic_yowindow";
        }

        boolean iconOk = icon != WeatherIcon.INSTANCE.getUNSUPPORTED() && icon != -1;
        int iconResId = this.service.getResources().getIdentifier(iconName, "drawable", this.service.getPackageName());
        view.setImageViewResource(AppResources.id.weather_icon, iconResId);
        view.setViewVisibility(AppResources.id.weather_icon, iconOk ? 0 : 4);
        view.setViewVisibility(AppResources.id.weather_icon_background, iconOk ? 0 : 4);
        //endregion


        //region rain probability
        Precipitation p = w.sky.precipitation;
        float value = p.probability;
        // The chance is shown only for actual precipitation with a known probability. For example,
        // 0.35 is rendered as "35%".
        boolean showChance = p.isPrecipitation() && !Float.isNaN(value);
        int id = AppResources.id.precipitation_chance;
        view.setViewVisibility(id, showChance ? 0 : 8);
        if (showChance) {
            view.setTextViewText(id, Math.round(100.0F * value) + "%");
            if (this.palette.topColor != null) {
                view.setTextColor(id, this.palette.topColor);
            }
        }
        //endregion


        //region location
        Location location = this.state.getLocation();
        // A location without an id shows "?" here, whereas applyTo uses an empty string.
        String locationName = "?";
        if (location.getId() != null) {
            locationName = location.getInfo().formatTitle();
        }
        //endregion


        int textColor;
        // The day theme uses a fixed colour. The default theme reads the text colour from the
        // NotificationText style and falls back to a fixed colour when that yields 0. Any other
        // theme uses the same fallback.
        String theme = this.palette.theme;
        if(theme.equals("day")) {
            textColor = -872415232;
        } else if(theme.equals("default")) {
            this.service.getResources().getBoolean(AppResources.bool.isNightMode);
            textColor = ContextUtils.obtainStyledAttrs(this.service, AppResources.style.NotificationText, new int[]{android.R.attr.textColor}).value;
            if(textColor == 0) {
                textColor = -855638017;
            }
        } else {
            textColor = -855638017;
        }

        // The alpha of the chosen text colour is applied to the arrow on API N or higher, so the
        // arrow matches the text's transparency.
        int alpha = Color.alpha(textColor);
        // The arrow needs fresh weather and a provided, non-variable direction. Otherwise it is
        // hidden, as the visibility below follows the same flag.
        boolean showArrow = w.have && !w.isExpired() && w.wind.direction.isProvided() && !w.wind.direction.variable;
        if(showArrow) {
            String iconName1 = this.windArrowName(w.wind.direction.getValue());
            int windArrowResource = this.service.getResources().getIdentifier(iconName1, "drawable", this.service.getPackageName());
            view.setImageViewResource(AppResources.id.wind_arrow, windArrowResource);
            RemoteViewTint.setImageTint(view, AppResources.id.wind_arrow, textColor);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                RemoteViewTint.setImageAlpha(view, AppResources.id.wind_arrow, alpha);
            }
        }

        int arrowVisibility = showArrow ? 0 : 8;
        view.setViewVisibility(AppResources.id.wind_arrow, arrowVisibility);
        String windText = "";
        if(w.have && !w.isExpired()) {
            windText = this.getWindText(w);
            if(windText == null) {
                windText = "";
            }
        }

        String windPrefix;
        String top;
        // Two spaces separate wind from the location name only when there is wind text. For
        // example, "5 <unit> (N)  <location>" versus just "<location>".
        if(!TextUtils.isEmpty(windText)) {
            windPrefix = windText + "  ";
        } else {
            windPrefix = windText;
        }

        top = windPrefix + locationName;

        String bottom = "";
        if(w.have && !w.isExpired()) {
            String feelsLike = WeatherUtil.formatFeelsLike(w);
            if(feelsLike != null) {
                bottom = feelsLike;
            }
        }

        // With no weather and no connectivity, "No connection" takes the bottom line.
        if(!w.have && !ConnectivityMonitor.INSTANCE.isConnected()) {
            bottom = Strings.translate("No connection");
        }

        int id2 = AppResources.id.top;
        view.setTextViewText(id2, top);
        if(this.palette.topColor != null) {
            view.setTextColor(id2, this.palette.topColor);
        }

        id2 = AppResources.id.bottom;
        view.setTextViewText(id2, bottom);
        if(this.palette.bottomColor != null) {
            view.setTextColor(id2, this.palette.bottomColor);
        }

        // A bare "?" is padded with spaces before it is shown as the temperature.
        String temp = WeatherUtil.formatTemperature(w, false, true);
        if("?".equals(temp)) {
            temp = " ? ";
        }
        int id3 = AppResources.id.temperature;
        view.setTextViewText(id3, temp);
        view.setTextColor(id3, textColor);
        // Below API level S the configure button's visibility follows configureVisible. It is
        // tinted and opens the notification settings activity with fixed code 30.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            view.setViewVisibility(AppResources.id.configure, this.configureVisible ? 0 : 8);
            RemoteViewTint.setImageTint(view, AppResources.id.configure_iv, ContextCompat.getColor(this.service, AppResources.color.weather_notification_lock_color));
            Intent intent = new Intent().setClassName(this.service, "yo.host.ui.options.NotificationSettingsActivity");
            intent.setFlags(805306368);
            PendingIntent pendingIntent = PendingIntentUtils.getActivityPendingIntent(this.service, 30, intent, 134217728);
            view.setOnClickPendingIntent(AppResources.id.configure, pendingIntent);
        }

        if(this.palette.backgroundColor != null) {
            RemoteViewTint.setBackgroundColor(view, AppResources.id.notification_layout, this.palette.backgroundColor);
        }

        // Computed once and reused for the warning row, the margin on API S or higher, and the
        // buttons below.
        boolean isBackgroundLocation = this.needsBackgroundLocation();
        view.setViewVisibility(AppResources.id.no_geo_location_access, isBackgroundLocation ? 0 : 8);

        int size = 0;

        // On API S or higher the current-weather margin is set every time: half a content margin
        // with the warning row, 0 without it, so an earlier margin is not left behind.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isBackgroundLocation) {
                size = this.service.getResources().getDimensionPixelSize(AppResources.dimen.half_content_margin);
            }

            view.setViewLayoutMargin(AppResources.id.current_weather, 1, size, 0);
        }

        // With location services off, API levels below S show a "Change" button that leads to
        // permission setup and hide refresh. With them on, the refresh image is shown, tinted and
        // wired to the update broadcast. The warning row always links to permission setup.
        if(isBackgroundLocation) {
            boolean enabled = LocationManagerCompat.isLocationEnabled((android.location.LocationManager) this.service.getSystemService(Context.LOCATION_SERVICE));
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                view.setViewVisibility(
                        AppResources.id.enable_button,
                        enabled ? 8 : 0
                );
                if(!enabled) {
                    view.setTextViewText(AppResources.id.enable_button, Strings.translate("Change"));
                    view.setOnClickPendingIntent(
                            AppResources.id.enable_button,
                            this.buildLocationPermissionIntent()
                    );
                }
            }

            view.setViewVisibility(
                    AppResources.id.refresh_image,
                    !enabled ? 8 : 0
            );

            if(enabled) {
                view.setOnClickPendingIntent(
                        AppResources.id.refresh_image,
                        this.buildUpdateIntent()
                );
                RemoteViewTint.setImageTint(
                        view,
                        AppResources.id.refresh_image,
                        -15630671
                );
            }

            view.setOnClickPendingIntent(
                    AppResources.id.no_geo_location_access,
                    this.buildLocationPermissionIntent()
            );

            view.setTextViewText(
                    AppResources.id.geo_location_error_txt,
                    Strings.translate("Location permission required")
            );

            view.setTextViewText(
                    AppResources.id.geo_location_setup_text,
                    Strings.translate("Tap to setup")
            );

            if(this.palette.topColor != null) {
                view.setTextColor(
                        AppResources.id.geo_location_error_txt,
                        this.palette.topColor
                );
            }

            if(this.palette.bottomColor != null) {
                view.setTextColor(
                        AppResources.id.geo_location_setup_text,
                        this.palette.bottomColor
                );
            }
        }

        // Set last, so the current-weather area always opens the main screen, even when the
        // permission row is shown.
        PendingIntent appIntent = this.buildAppIntent();
        int currentWeatherId = AppResources.id.current_weather;
        view.setOnClickPendingIntent(currentWeatherId, appIntent);
    }
}
