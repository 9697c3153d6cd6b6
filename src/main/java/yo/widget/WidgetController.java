package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import widgets.WidgetSizeInfo;

/**
 * Drives one widget: it follows the widget's location and weather (its model) and builds the
 * widget's RemoteViews with the widget config. A placed widget's controller pushes its views to
 * AppWidgetManager whenever the content changes; a preview controller (configuration screen)
 * only dispatches onChange, so that the screen redraws its preview.
 */
public abstract class WidgetController {
    /** Request codes for the widgets' PendingIntents, bumped before each use to keep them apart. */
    public static int requestCounter;

    /** Intent extra of a widget button: load the weather again. */
    public static final String EXTRA_REFRESH = "refresh";

    /**
     * The forecast widget's selector style: a marker under the selected day, padded cells and the
     * widget's own colours instead of the theme's. Off.
     */
    public static boolean selectorMode;

    /** Dispatched when the preview's content changed. */
    public final Signal<Object> onChange = new Signal<>();
    protected final Context context;
    protected final WidgetModel widgetModel;
    /** How the widget's theme is drawn now (the device's night mode). */
    protected final WidgetModel.StyleState styleState;
    private final String logTag;
    private WidgetConfig config;
    private WidgetSizeInfo sizeInfo;
    private boolean interactive = true;
    private boolean autoUpdate = true;
    private boolean previewMode;
    private boolean started;
    private boolean disposed;

    private final EventListener<Event> locationListener = (Event e) -> onContentChange();

    protected WidgetController(Context context, WidgetEntry entry, String logTag) {
        this.context = context;
        this.widgetModel = new WidgetModel(entry);
        this.logTag = logTag;
        this.styleState = new WidgetModel.StyleState(context);
    }

    /** The widget's RemoteViews, built from the model and the config; null when it can't be drawn yet. */
    public RemoteViews getRemoteViews() {
        return buildRemoteViews();
    }

    /** Builds the widget's views from the model and the config. */
    protected abstract RemoteViews buildRemoteViews();

    protected void doStart() {
    }

    protected void doDispose() {
    }

    /** Called once the controller has started, before its first drawing. */
    protected void onStart() {
    }

    /** Called when the controller is disposed. */
    protected void onDestroy() {
    }

    public void start() {
        if (started) throw new IllegalStateException("already started, widgetId=" + getWidgetId());
        started = true;
        widgetModel.getLocation().onChange.add(locationListener);
        widgetModel.start(autoUpdate);
        doStart();
        onStart();
        onContentChange();
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        onDestroy();
        doDispose();
        widgetModel.getLocation().onChange.remove(locationListener);
        widgetModel.dispose();
    }

    /** Follows the entry's location again, after it was changed. */
    public void reloadLocation() {
        widgetModel.reloadLocation();
    }

    /** Redraws: the preview is told through onChange, a placed widget gets new views. */
    protected void onContentChange() {
        if (!started || disposed) return;
        if (previewMode) {
            onChange.dispatch(null);
            return;
        }
        updateWidget();
    }

    protected void updateWidget() {
        RemoteViews views = getRemoteViews();
        if (views != null) {
            AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
        }
    }

    /** Redraws the widget (or the preview) with what the model shows now. */
    public void invalidate() {
        onContentChange();
    }

    /** Whether the controller has started and is not disposed. */
    public boolean isActive() {
        return started && !disposed;
    }

    /** The launcher reported new options (size) for the widget. */
    public void onOptionsChanged(Bundle options) {
        setSizeInfo(new WidgetSizeInfo(options));
    }

    /**
     * An intent for this widget (a tap on one of its buttons, sent to its provider): "refresh"
     * loads the location's weather again.
     */
    public void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_REFRESH, false)) {
            widgetModel.getLocation().weather.current.loadWeather(true, 0L, true);
            widgetModel.getLocation().weather.forecast.loadWeather(true, 0L, true);
        }
    }

    /** The widget shows another location now: the model follows it and the widget redraws. */
    protected void onLocationSelected() {
        reloadLocation();
        invalidate();
    }

    /**
     * The widget's options: the size that the configuration screen or the launcher gave, else
     * what AppWidgetManager keeps for the widget.
     */
    protected Bundle getOptions() {
        if (sizeInfo != null) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizeInfo.minWidth);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizeInfo.minHeight);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, sizeInfo.maxWidth);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, sizeInfo.maxHeight);
            return options;
        }
        return AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId());
    }

    /** Opens the app (its launcher screen) at the widget's location, now. */
    protected PendingIntent createClickIntent() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        intent.putExtra("locationId", widgetModel.getSettings().locationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        requestCounter++;
        return PendingIntent.getActivity(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** An intent that opens [activityClass] (the widget's configuration screen) for this widget. */
    protected Intent createIntent(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
        // Keeps the intents of different widgets apart.
        intent.setData(android.net.Uri.parse("widget://" + getWidgetId()));
        return intent;
    }

    /** The last step of building views: a widget that is not interactive (the preview) takes no taps on its root. */
    protected void finishViews(RemoteViews views) {
        if (!interactive) {
            views.setOnClickPendingIntent(yo.app.R.id.root, null);
        }
    }

    /** Sets a text, in the config's text colour unless the widget follows the device theme. */
    protected void setText(RemoteViews views, int viewId, CharSequence text) {
        views.setTextViewText(viewId, text == null ? "" : text);
        WidgetConfig config = getConfig();
        if (config != null && config.theme != WidgetConfig.ThemeType.THEME_DEVICE) {
            views.setTextColor(viewId, config.textColor | 0xff000000);
        }
    }

    /** Sets the pressure of the shown weather, with its unit. */
    protected void fillPressure(RemoteViews views, int viewId) {
        MomentWeather weather = widgetModel.getMomentModel().getWeather();
        setText(views, viewId, WeatherUtil.formatPressureValue(weather));
    }

    public Context getContext() {
        return context;
    }

    public int getWidgetId() {
        return widgetModel.getSettings().widgetId;
    }

    public String getLogTag() {
        return logTag;
    }

    public WidgetModel getModel() {
        return widgetModel;
    }

    /** The model, as the configuration screen names it: the widget's location and weather. */
    public WidgetModel getContentModel() {
        return widgetModel;
    }

    public WidgetConfig getConfig() {
        return config;
    }

    public void setConfig(WidgetConfig config) {
        this.config = config;
    }

    public WidgetSizeInfo getSizeInfo() {
        return sizeInfo;
    }

    public void setSizeInfo(WidgetSizeInfo sizeInfo) {
        this.sizeInfo = sizeInfo;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /** A widget that is not interactive gets no tap actions (the preview). */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /** Whether the weather keeps loading on its own; set before start(). */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
