/*
 * Builds and pushes RemoteViews for a home-screen widget that shows current weather details for
 * the widget model's location. The constructor registers a settings listener, and onStart
 * subscribes to the moment model's change event and the location controller's onThemeChange event.
 * Each of these ends in invalidate(), and onDestroy removes all three. updateWidget calls
 * buildRemoteViews, which takes the widget's size from its options for the current orientation. On
 * Android 12+ with reported sizes it builds one layout per size and combines them into a
 * size-mapped RemoteViews. buildLayout picks a layout resource by height, bold font and theme,
 * fills text from the moment weather, sizes the temperature to the width, and attaches click
 * actions. A null from buildLayout, meaning no location info, skips the update.
 */
package widget;

import app.host.startup.AppContext;
import app.host.startup.LocationEvent;

import support.ButtonHelper;
import widgets.WidgetSizeInfo;

import core.Logger;

import clockwidget.ClockTextSizeCalculator;
import clockwidget.TextLayoutParams;

import style.WidgetStyler;

import util.Check;

import app.widget.util.RemoteViewTint;

import app.device.DimensionUtils;
import app.device.PendingIntentUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import app.bridge.BuildFlags;

import java.util.HashMap;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelUtil;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetEntry;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

public class InspectorWidgetController extends WidgetController {
    /**
     * Created in the constructor, started in onStart, and released and set to null in onDestroy.
     */
    private ButtonHelper buttonHelper;

    public InspectorWidgetController(Context context, WidgetEntry widgetEntry) {
        super(context, widgetEntry, "InspectorWidgetController");
        this.buttonHelper = new ButtonHelper(this);
        // Paired with removeSettingsListener in onDestroy. Registering the same field instance
        // makes that removal possible.
        AppContext.getInstance().addSettingsListener(this.settingsListener);
    }

    /**
     * The root opens createClickIntent, and the configuration button opens the configuration
     * activity. Its request code comes from the freshly incremented shared counter, so it is not
     * matched with earlier pending intents. 134217728 is PendingIntent.FLAG_UPDATE_CURRENT.
     * finishViews runs last, after all click targets are set.
     */
    private RemoteViews applyClickActions(RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.root, createClickIntent());
        this.buttonHelper.apply(remoteViews);
        WidgetController.requestCounter++;
        remoteViews.setOnClickPendingIntent(
            R.id.btn_configuration,
            PendingIntentUtils.getActivityPendingIntent(
                this.context,
                WidgetController.requestCounter,
                createIntent(InspectorWidgetConfigurationActivity.class),
                134217728
            )
        );
        finishViews(remoteViews);
        return remoteViews;
    }

    /**
     * A width or height of 0 means the size is unknown. A zero height skips layout variants,
     * corner styling and temperature sizing, and a zero width skips the corner adjustment.
     */
    private RemoteViews buildLayout(int widgetWidthPx, int widgetHeightPx) {
        int sdkInt = Build.VERSION.SDK_INT;
        // On Android 12+ the system rounds widget corners, keep content clear of them
        if (sdkInt >= 31 && widgetWidthPx > 0) {
            // The width used for text sizing is reduced by the system corner radius. For example,
            // 400px with a 28px radius leaves 372px.
            widgetWidthPx -= this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
        }
        int layout_145 = R.layout.inspector_widget_layout;
        int heightDp = DimensionUtils.pxToDp(this.context, widgetHeightPx);
        // Heights of 145dp or more use the taller "_145" layout family.
        boolean large = heightDp >= 145;
        RemoteViews remoteViews;

        // Bold font selects the bold layout, but device theme overrides it. In the large family
        // the same precedence applies: device theme beats bold, and bold beats plain.
        if (widgetHeightPx > 0) {
            boolean boldFont = getConfig().boldFont;
            
            if (boldFont) {
                layout_145 = R.layout.inspector_widget_layout_bold;
            }
            boolean deviceTheme = getConfig().theme == WidgetConfig.ThemeType.THEME_DEVICE;
            if (deviceTheme) {
                layout_145 = R.layout.inspector_widget_layout;
            }
            if (large) {
                layout_145 = R.layout.inspector_widget_layout_145;
                if (boldFont) {
                    layout_145 = R.layout.inspector_widget_layout_145_bold;
                }
                if (deviceTheme) {
                    layout_145 = R.layout.inspector_widget_layout_145_device_theme;
                }
            }
            remoteViews = new RemoteViews(this.context.getPackageName(), layout_145);
            if (sdkInt >= 31 && widgetWidthPx > 0) {
                int dimensionPixelSize = this.context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
                float radius = dimensionPixelSize;
                // Both containers get half the system radius as corner radius, and the buttons
                // container gets a margin of a quarter of it.
                RemoteViewTint.setCornerRadius(remoteViews, R.id.container, radius / 2.0f);
                int buttonsContainer = R.id.buttons_container;
                float halfRadius = radius / 2.0f;
                RemoteViewTint.setCornerRadius(remoteViews, buttonsContainer, halfRadius);
                int buttonsContainerId = R.id.buttons_container;
                float marginRadius = dimensionPixelSize;
                remoteViews.setViewLayoutMargin(buttonsContainerId, 1, marginRadius / 4.0f, 0);
            }
            // The fourth line is VISIBLE (0) or GONE (8). Large layouts need more than 160dp and
            // small ones more than 125dp, so 150dp large hides it and 130dp small shows it.
            remoteViews.setViewVisibility(
                R.id.line4,
                (large ? heightDp > 160 : heightDp > 125) ? 0 : 8
            );
        } else {
            remoteViews = new RemoteViews(this.context.getPackageName(), layout_145);
        }
        // The configured background is applied only for non-device themes; the device theme keeps
        // the layout's own background.
        if (getConfig().theme != WidgetConfig.ThemeType.THEME_DEVICE) {
            WidgetStyler.applyBackground(remoteViews, R.id.widget_background, getConfig(), this.widgetModel.getBackgroundState());
        }
        String resolvedId = this.widgetModel.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.get(resolvedId);
        // Without location info the whole build returns null, and both buildRemoteViews and
        // updateWidget treat that as "do not update".
        if (info == null) {
            Logger.log("WidgetController.updateRemoteViews(), info is null, locationId=" + resolvedId + ", skipped");
            return null;
        }
        MomentModel momentModel = this.widgetModel.getMomentModel();
        MomentWeather weather = momentModel.getWeather();
        setText(remoteViews, R.id.location_name, info.formatTitle());
        String formatTemperature = WeatherUtil.formatTemperature(weather, false, false);
        setText(remoteViews, R.id.temperature, formatTemperature);
        // The temperature box is a third of the width, or 0.4 for large layouts, minus padding on
        // both sides and clamped at 0, with a max height of 56dp. For example, large at 372px with
        // 4dp padding at density 2 gives round(148.8) = 149, minus 16, which is 133px.
        if (widgetHeightPx > 0) {
            ClockTextSizeCalculator clockTextSizeCalculator = new ClockTextSizeCalculator(this.context);
            int maxTextHeightPx = DimensionUtils.dpToPxInt(this.context, 56);
            float dpToPx = DimensionUtils.dpToPx(this.context, 7.5f);
            int horizontalPaddingPx = DimensionUtils.dpToPxInt(this.context, 2);
            float widthFraction = 0.33333334f;
            if (large) {
                widthFraction = 0.4f;
                dpToPx = DimensionUtils.dpToPxInt(this.context, 3);
                horizontalPaddingPx = DimensionUtils.dpToPxInt(this.context, 4);
            }
            int round = (Math.round(widgetWidthPx * widthFraction) - (horizontalPaddingPx * 2)) - 0;
            if (round < 0) {
                round = 0;
            }
            TextLayoutParams layoutText = clockTextSizeCalculator.layoutText(round, maxTextHeightPx, formatTemperature, Math.round(dpToPx));
            RemoteViewTint.setTextViewTextSizePx(remoteViews, R.id.temperature, layoutText.getTextSize());
            remoteViews.setViewPadding(R.id.temperature, 0, layoutText.getPaddingTop(), 0, layoutText.getPaddingBottom());
        }
        WidgetStyler.applyWeatherIcon(remoteViews, R.id.weather_icon, getConfig().getIconStyle(this.context), this.widgetModel.getMomentModel());
        String formatWindSpeed = WeatherUtil.formatWindSpeed(weather);
        BuildFlags buildFlags = BuildFlags.INSTANCE;
        setText(remoteViews, R.id.wind_speed, formatWindSpeed);
        String formatWindDirection = WeatherUtil.formatWindDirection(weather);
        setText(remoteViews, R.id.wind_direction, formatWindDirection);
        setText(remoteViews, R.id.description, WeatherUtil.formatDescription(weather));
        fillPressure(remoteViews, R.id.pressure);
        String formatFeelsLike = WeatherUtil.formatFeelsLike(weather);
        setText(remoteViews, R.id.feels_like, formatFeelsLike);
        setText(remoteViews, R.id.humidity, WeatherUtil.formatHumidity(weather));
        setText(remoteViews, R.id.update_time, WeatherUtil.formatUpdateTime(weather, momentModel.getMoment().getTimeZone()));
        setText(remoteViews, R.id.dew_point, WeatherUtil.formatDewPoint(weather));
        setText(remoteViews, R.id.sunrise, MomentModelUtil.formatSunrise(momentModel));
        setText(remoteViews, R.id.sunset, MomentModelUtil.formatSunset(momentModel));

        // Button visibility is applied only when the config has an entry for this widget id;
        // otherwise the layout default stays.
        WidgetEntry widgetEntry = getConfig().findEntry(getWidgetId());
        if (widgetEntry != null) {
            RemoteViewTint.setVisible(remoteViews, R.id.buttons_container, widgetEntry.isButtonsVisible());
        }
        WidgetStyler.applyTheme(remoteViews, getConfig(), this.styleState);

        // The in-widget configuration view shows only below Android 12.
        RemoteViewTint.setVisible(remoteViews, R.id.configuration, sdkInt < 31);

        return applyClickActions(remoteViews);
    }

    /**
     * Any settings change redraws the widget, whatever the changed flag says.
     */
    private final AppContext.SettingsListener settingsListener = this::onUpdateRequested;

    private void onChangeEvent(Event event) {
        invalidate();
    }

    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        invalidate();
    }

    private void onUpdateRequested(boolean changed) {
        invalidate();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (this.widgetModel == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        String string = intent.getExtras().getString("locationId");
        if (string == null) {
            return;
        }
        onLocationSelected();
    }

    /**
     * When the event's location matches the widget's id or resolved id, the event's moment is
     * copied into the widget's moment model, which is invalidated and reapplied. The widget is
     * redrawn in every case.
     */
    private void onLocationEvent(Event event) {
        LocationEvent ev = (LocationEvent) event;
        if (Check.isSameId(this.widgetModel.getLocation().getId(), ev.locationId) || Check.isSameId(this.widgetModel.getLocation().getResolvedId(), ev.locationId)) {
            MomentModel momentModel = this.widgetModel.getMomentModel();
            momentModel.getMoment().copyFrom(ev.moment);
            momentModel.invalidateAll();
            momentModel.apply();
        }
        invalidate();
    }
    
    /**
     * Orientation 1 is ORIENTATION_PORTRAIT, and it selects the portrait dimensions from the
     * options. Below Android 12, or with no reported sizes, a single layout is built.
     */
    @Override
    public RemoteViews buildRemoteViews() {
        int heightDp;
        int widthDp;
        boolean loggingEnabled = Logger.enabled;
        Bundle options = getOptions();
        WidgetSizeInfo sizeInfo = new WidgetSizeInfo(options);
        int orientation = this.context.getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == 1;
        if (isPortrait) {
            heightDp = sizeInfo.portraitHeight;
        } else {
            heightDp = sizeInfo.landscapeHeight;
        }
        if (isPortrait) {
            widthDp = sizeInfo.portraitWidth;
        } else {
            widthDp = sizeInfo.landscapeWidth;
        }
        int heightPx = DimensionUtils.dpToPxInt(this.context, heightDp);
        int widthPx = DimensionUtils.dpToPxInt(this.context, widthDp);
        List<SizeF> sizes = sizeInfo.getSizes();
        if (Build.VERSION.SDK_INT < 31 || sizes == null || sizes.isEmpty()) {
            return buildLayout(widthPx, heightPx);
        }
        HashMap<SizeF, RemoteViews> hashMap = new HashMap<>();
        for (SizeF size : sizes) {
            int round = Math.round(DimensionUtils.dpToPx(this.context, size.getWidth()));
            RemoteViews buildLayout = buildLayout(round, Math.round(DimensionUtils.dpToPx(this.context, size.getHeight())));
            // One failed size abandons the whole map, and the widget is not updated.
            if (buildLayout == null) {
                return null;
            }
            // With the device theme, each size's layout is nested inside the empty layout's root.
            if (getConfig().theme == WidgetConfig.ThemeType.THEME_DEVICE) {
                RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                remoteViews.addView(R.id.empty_layout_root, buildLayout);
                buildLayout = remoteViews;
            }
            // Each size stores the layout built for it.
            hashMap.put(size, buildLayout);
        }
        return new RemoteViews(hashMap);
    }
    
    @Override
    protected void onDestroy() {
        this.buttonHelper.release();
        this.buttonHelper = null;
        // Removes the same listener instances that onStart and the constructor added.
        this.widgetModel.getMomentModel().getOnChange().remove(this.momentChangeListener);
        AppContext.getInstance().getLocationController().onThemeChange.remove(this.themeChangeListener);
        AppContext.getInstance().removeSettingsListener(this.settingsListener);
    }

    /**
     * Kept as fields so that the instance added in onStart is the one removed in onDestroy.
     */
    private EventListener momentChangeListener = event -> onChangeEvent((Event) event);
    private EventListener themeChangeListener = event -> onLocationEvent((Event) event);

    @Override
    protected void onStart() {
        // Draws once before subscribing, so the widget shows content even if no event arrives.
        invalidate();
        this.widgetModel.getMomentModel().getOnChange().add(this.momentChangeListener);
        AppContext.getInstance().getLocationController().onThemeChange.addListener(this.themeChangeListener);
        this.buttonHelper.start();
    }

    @Override
    protected void updateWidget() {
        // A null result leaves the widget's current views unchanged.
        RemoteViews buildRemoteViews = buildRemoteViews();
        if (buildRemoteViews == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), buildRemoteViews);
    }
}
