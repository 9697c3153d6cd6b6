/*
 * Builds a widget's RemoteViews by filling a fixed layout with an optional tinted background and
 * the RemoteViews of a nested clock view and forecast view. Each getRemoteViews call builds a
 * fresh tree. The setters only store values, which take effect on the next build.
 */
package app.widget;

import android.widget.RemoteViews;

import app.forecast.WidgetView;
import app.widget.util.RemoteViewTint;

import yo.app.R;

public final class ClockWidgetRemoteViews extends WidgetView {
    private WidgetView clockView;
    private WidgetView forecastView;
    private boolean transparentBackground;

    public ClockWidgetRemoteViews() {
        this.layoutId = R.layout.clock_small_extended_widget_layout;
    }

    @Override
    public android.widget.RemoteViews getRemoteViews() {
        android.widget.RemoteViews remoteViews = new android.widget.RemoteViews(this.context.getPackageName(), this.layoutId);
        // Both containers are emptied first, so only the children added below are present.
        remoteViews.removeAllViews(R.id.clock_container);
        remoteViews.removeAllViews(R.id.forecast_container);
        if (!this.transparentBackground) {
            // Clears any background color before the image resource, alpha and color filter are
            // applied.
            remoteViews.setInt(R.id.widget_background, "setBackgroundColor", 0);
            remoteViews.setImageViewResource(R.id.widget_background, this.backgroundResId);
            // Maps alpha from 0..1 to 0..255 by truncation: 0.5 gives 127 and 1.0 gives 255.
            RemoteViewTint.setAlpha(remoteViews, R.id.widget_background, (int) (this.backgroundAlpha * 255.0f));
            // ORing with -16777216 (0xFF000000) makes the color opaque, so 0x00336699 becomes
            // 0xFF336699 and opacity comes only from the alpha call above.
            RemoteViewTint.setColorFilter(remoteViews, R.id.widget_background, this.backgroundColor | -16777216);
        }
        WidgetView widgetView = this.clockView;
        // A null child is skipped and its container stays empty.
        if (widgetView != null) {
            remoteViews.addView(R.id.clock_container, widgetView.getRemoteViews());
        }
        WidgetView widgetView2 = this.forecastView;
        if (widgetView2 != null) {
            remoteViews.addView(R.id.forecast_container, widgetView2.getRemoteViews());
        }
        return remoteViews;
    }

    public final void setClockView(WidgetView widgetView) {
        this.clockView = widgetView;
    }

    public final void setForecastView(WidgetView widgetView) {
        this.forecastView = widgetView;
    }

    public final void setTransparentBackground(boolean transparent) {
        this.transparentBackground = transparent;
    }
}
