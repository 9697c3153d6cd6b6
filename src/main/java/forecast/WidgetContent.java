package forecast;

import android.widget.RemoteViews;

import app.forecast.WidgetCell;

/**
 * A cell of the forecast widget that draws a content block of its own layout (the small
 * inspector under the forecast) on a tinted background image.
 */
public abstract class WidgetContent extends WidgetCell {
    protected int layoutId;
    public int backgroundColor;
    public int backgroundRes;

    protected void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews buildRemoteViews();

    @Override
    public RemoteViews createViews() {
        return buildRemoteViews();
    }
}
