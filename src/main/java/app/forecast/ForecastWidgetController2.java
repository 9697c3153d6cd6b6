package app.forecast;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.RemoteViews;

import app.device.DimensionUtils;
import app.host.startup.AppContext;
import rs.lib.mp.event.EventListener;
import widgets.WidgetSizeInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.WidgetController;
import yo.widget.WidgetEntry;

/**
 * Drives a placed forecast widget (kind 3): at each drawing ForecastWidgetController builds the
 * day cells (and the time row where the height allows) for the widget's size, config and
 * location; the widget redraws when its moment, weather or forecast changes.
 */
public class ForecastWidgetController2 extends WidgetController {
    private final EventListener momentListener = e -> invalidate();
    private final EventListener<Object> forecastListener = e -> invalidate();

    public ForecastWidgetController2(Context context, WidgetEntry entry) {
        super(context, entry, "ForecastWidgetController");
    }

    @Override
    protected RemoteViews buildRemoteViews() {
        // Nothing to draw until the location is known.
        String resolvedId = widgetModel.getLocation().getResolvedId();
        if (resolvedId == null || LocationInfoCollection.get(resolvedId) == null) return null;
        ForecastWidgetController builder = new ForecastWidgetController(widgetModel.getMomentModel());
        builder.setSettings(WidgetSettings.fromSettings(getConfig(), widgetModel.getWidgetEntry()));
        builder.setInteractionEnabled(isInteractive());
        builder.setCellProvider((position, isToday, info, time) -> createClickIntent());
        WidgetSizeInfo size = new WidgetSizeInfo(getOptions());
        // Before the launcher reports a size, the cells are laid out for the kind's default size.
        if (!size.isValid()) size = AppContext.getInstance().getWidgetManager().getDefaultSizeInfo(context, 3);
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = DimensionUtils.dpToPx(context, portrait ? size.portraitWidth : size.landscapeWidth);
        int height = DimensionUtils.dpToPx(context, portrait ? size.portraitHeight : size.landscapeHeight);
        builder.setSize(width, height);
        RemoteViews views = builder.createRemoteViews();
        finishViews(views);
        return views;
    }

    @Override
    protected void onStart() {
        widgetModel.getMomentModel().getOnChange().add(momentListener);
        widgetModel.getLocation().weather.forecast.onChange.add(forecastListener);
    }

    @Override
    protected void onDestroy() {
        widgetModel.getMomentModel().getOnChange().remove(momentListener);
        widgetModel.getLocation().weather.forecast.onChange.remove(forecastListener);
    }
}
