/*
 * Builds the mini and nano widgets' RemoteViews from the widget's moment model and config. doStart
 * subscribes to moment changes and doDispose unsubscribes. Each moment change and each settings
 * change calls onContentChange. Subclasses change only the layout and whether the name row is
 * filled, through getLayoutId and isLocationNameVisible; the rest of the build is shared.
 */
package app.widget.mini;

import android.content.Context;
import android.widget.RemoteViews;

import app.widget.util.RemoteViewTint;
import controllers.ConfigurableWidgetController;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import style.WidgetStyler;
import widgets.WidgetSizeInfo;
import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetEntry;

/**
 * Controller of the mini widget (kind 1): the weather icon, the temperature sized to the widget's
 * width (MiniTemperatureLayout) and the location's name, in the widget config's colours. It
 * redraws when the widget's moment changes (new weather, another location, night); a tap opens
 * the app at the widget's location. The nano widget (kind 2) is the same without the name.
 */
public class MiniWidgetController extends WidgetController implements ConfigurableWidgetController {
    private final MomentModel momentModel;
    /**
     * One listener instance is kept in a field so that the same object can be removed in
     * doDispose. A new lambda there would not match the one that was added.
     */
    private final EventListener<DeltaEvent> momentListener = (DeltaEvent e) -> onContentChange();

    public MiniWidgetController(Context context, WidgetEntry entry) {
        this(context, entry, "MiniWidgetController");
    }

    /**
     * Lets subclasses pass their own log tag.
     */
    protected MiniWidgetController(Context context, WidgetEntry entry, String logTag) {
        super(context, entry, logTag);
        // Read once, so doStart and doDispose add and remove the listener on the same model.
        this.momentModel = widgetModel.getMomentModel();
    }

    /** The layout of the widget's views. */
    protected int getLayoutId() {
        return R.layout.mini_widget_layout;
    }

    /** Whether the location's name is shown. */
    protected boolean isLocationNameVisible() {
        return true;
    }

    @Override
    protected void doStart() {
        momentModel.getOnChange().add(momentListener);
    }

    @Override
    protected void doDispose() {
        momentModel.getOnChange().remove(momentListener);
    }

    @Override
    public void onSettingsChanged() {
        onContentChange();
    }

    @Override
    protected RemoteViews buildRemoteViews() {
        WidgetConfig config = getConfig();
        // Without a config there is nothing to style, so null is returned instead of views.
        if (config == null) return null;
        MomentWeather weather = momentModel.getWeather();
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

        boolean deviceTheme = config.theme == WidgetConfig.ThemeType.THEME_DEVICE;
        // Under the device theme no background is applied, and the layout's own background shows.
        if (!deviceTheme) {
            WidgetStyler.applyBackground(views, R.id.widget_background, config, widgetModel.getBackgroundState());
        }
        WidgetStyler.applyWeatherIcon(views, R.id.weather_icon, config.getIconStyle(context), momentModel);

        String temperature = WeatherUtil.formatTemperature(weather, false, true);
        views.setTextViewText(R.id.temperature, temperature);
        MiniTemperatureLayout layout = new MiniTemperatureLayout();
        WidgetSizeInfo sizeInfo = getSizeInfo();
        // minWidth is scaled by the screen density. For example, 70 at density 2.5 gives 175 px.
        // Without size info the available width is 0.
        layout.availableWidth = sizeInfo == null ? 0 : Math.round(sizeInfo.minWidth * context.getResources().getDisplayMetrics().density);
        layout.temperatureText = temperature;
        layout.layout();
        // The height that layout() worked out from the width and the text becomes the text size in
        // pixels.
        RemoteViewTint.setTextViewTextSizePx(views, R.id.temperature, layout.getTextHeight());

        if (isLocationNameVisible()) {
            LocationInfo info = widgetModel.getLocation().getInfo();
            views.setTextViewText(R.id.location_name, info == null ? "" : info.formatTitle());
        }
        if (!deviceTheme) {
            // The OR forces full alpha, so 0x202020 becomes opaque 0xFF202020.
            int textColor = config.textColor | 0xff000000;
            views.setTextColor(R.id.temperature, textColor);
            // The name's colour is left alone when the name is hidden.
            if (isLocationNameVisible()) views.setTextColor(R.id.location_name, textColor);
        }
        RemoteViewTint.setBold(views, R.id.temperature, config.boldFont);

        // Only an interactive widget gets a tap intent on its root.
        if (isInteractive()) {
            views.setOnClickPendingIntent(R.id.root, createClickIntent());
        }
        return views;
    }
}
