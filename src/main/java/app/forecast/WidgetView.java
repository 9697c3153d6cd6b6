package app.forecast;

import android.content.Context;
import android.widget.RemoteViews;

import system.AppHolder;

/**
 * A part of a widget that builds its own RemoteViews from its layout and the background that the
 * widget's theme gives it; a composite view (ClockWidgetRemoteViews) nests its parts' views.
 */
public abstract class WidgetView {
    protected Context context = AppHolder.get().getContext();
    protected int layoutId;
    public int backgroundResId;
    /** 0..1 */
    public float backgroundAlpha = 1f;
    public int backgroundColor;

    public abstract RemoteViews getRemoteViews();
}
