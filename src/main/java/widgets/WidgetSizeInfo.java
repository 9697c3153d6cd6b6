package widgets;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;

import java.util.List;

/**
 * The size of a placed widget in dp, as the launcher reports it in the widget's options:
 * the width range and height range, read per orientation the way launchers lay them out
 * (portrait: min width by max height, landscape: max width by min height), and on Android 12+
 * the list of exact sizes. A size that was never reported reads as 0 and is not valid.
 */
public class WidgetSizeInfo {
    public final int minWidth;
    public final int minHeight;
    public final int maxWidth;
    public final int maxHeight;
    public final int portraitWidth;
    public final int portraitHeight;
    public final int landscapeWidth;
    public final int landscapeHeight;
    private final List<SizeF> sizes;

    public WidgetSizeInfo(Bundle options) {
        this(options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
            options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
            options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
            options != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES) : null);
    }

    public WidgetSizeInfo(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this(minWidth, minHeight, maxWidth, maxHeight, null);
    }

    private WidgetSizeInfo(int minWidth, int minHeight, int maxWidth, int maxHeight, List<SizeF> sizes) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.portraitWidth = minWidth;
        this.portraitHeight = maxHeight;
        this.landscapeWidth = maxWidth;
        this.landscapeHeight = minHeight;
        this.sizes = sizes;
    }

    /** The exact sizes the launcher lays the widget out in (Android 12+), else null. */
    public List<SizeF> getSizes() {
        return sizes;
    }

    public boolean isValid() {
        return minWidth > 0 && minHeight > 0 && maxWidth > 0 && maxHeight > 0;
    }

    @Override
    public String toString() {
        return "min=" + minWidth + "x" + minHeight + ", max=" + maxWidth + "x" + maxHeight;
    }
}
