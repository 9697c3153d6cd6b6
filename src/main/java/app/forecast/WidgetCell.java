/*
 * Base for the widget's cells. Each subclass builds RemoteViews in createViews from the shared
 * styling fields, which a controller sets before building. The context is taken from the app
 * holder when the cell is constructed.
 */
package app.forecast;

import system.AppHolder;

import android.content.Context;
import android.widget.RemoteViews;

public abstract class WidgetCell {
    /**
     * Background opacity from 0 to 1; subclasses scale it to 0..255 for the image alpha.
     */
    public float alpha = 1.0f;
    protected int cellType;
    protected Context context = AppHolder.get().getContext();
    /**
     * -1 is opaque white as an ARGB int.
     */
    public int defaultColor = -1;
    public int iconResId;
    /**
     * When set, subclasses skip their colour changes so the layout's own colours stay.
     */
    protected boolean hidden = false;
    protected boolean useBackground;
    public int textColor = 0;

    public abstract RemoteViews createViews();

    public void setCellType(int layoutResId) {
        this.cellType = layoutResId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setUseBackground(boolean useBackground) {
        this.useBackground = useBackground;
    }
}
