/*
 * Holds the display values that InspectorWidgetBuilder fills and renders them into RemoteViews,
 * using the layout set in the constructor.
 */
package widget;

import app.widget.util.RemoteViewTint;

import forecast.WidgetContent;
import app.widget2.IconSetStyler;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import yo.app.R;

public class SmallInspectorWidget extends WidgetContent {
    public String feelsLikeText;
    public boolean hasWeather;
    public String iconName;
    public int iconIndex;

    public String temperatureText;

    public String windText;

    public boolean useDeviceTheme;

    /**
     * A null string keeps the layout's text. Text colour is forced opaque by OR-ing in the alpha
     * byte, except under the device theme.
     */
    private void setTextLine(RemoteViews remoteViews, int viewId, String str) {
        if (str != null) {
            remoteViews.setTextViewText(viewId, str);
        }
        if (this.useDeviceTheme) {
            return;
        }
        remoteViews.setTextColor(viewId, this.textColor | -16777216);

    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), this.layoutId);
        // Custom background is applied only without the device theme. Alpha in 0..1 is scaled to
        // 0..255, so 0.5 gives 127.
        if (!this.useDeviceTheme) {
            remoteViews.setInt(R.id.widget_background, "setBackgroundColor", 0);
            remoteViews.setImageViewResource(R.id.widget_background, this.backgroundRes);

            RemoteViewTint.setAlpha(remoteViews, R.id.widget_background, (int) (this.alpha * 255.0f));
            RemoteViewTint.setColorFilter(remoteViews, R.id.widget_background, this.backgroundColor | -16777216);
        }


        // Without weather the icon is INVISIBLE (4), so it still takes up its space.
        remoteViews.setViewVisibility(R.id.weather_icon, this.hasWeather ? 0 : 4);
        if (this.hasWeather) {

            IconSetStyler.INSTANCE.applyIconSet(remoteViews, R.id.weather_icon, this.iconName, this.iconIndex);

        }

        setTextLine(remoteViews, R.id.temperature, this.temperatureText);
        setTextLine(remoteViews, R.id.top, this.windText);

        setTextLine(remoteViews, R.id.bottom, this.feelsLikeText);

        // A null clickIntent, as set by a disabled builder, leaves the root without a tap action.
        remoteViews.setOnClickPendingIntent(R.id.root, this.clickIntent);

        return remoteViews;
    }

    public PendingIntent clickIntent;


    public SmallInspectorWidget() {
        setLayout(R.layout.small_inspector_layout);
    }
}
