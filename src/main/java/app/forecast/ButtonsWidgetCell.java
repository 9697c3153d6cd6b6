/*
 * Builds the widget's buttons cell as RemoteViews. It inflates the buttons layout, styles its
 * background, binds the click handler if one was set, and shows the configuration button only
 * below API level 31. The controller that creates it sets the shared WidgetCell styling fields
 * before createViews runs.
 */
package app.forecast;

import android.os.Build;
import android.widget.RemoteViews;

import actions.ClickListener;
import app.widget.util.RemoteViewTint;
import yo.app.AppResources;

public class ButtonsWidgetCell extends WidgetCell {
    /**
     * Optional; when null, createViews binds no click actions.
     */
    private ClickListener clickHandler;

    @Override // WidgetCell
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), AppResources.layout.forecast_buttons_cell_layout);
        applyStyle(views, false);
        ClickListener clickHandler = this.clickHandler;
        if (clickHandler != null) {
            clickHandler.bind(views);
        }
        RemoteViewTint.setViewVisibleOrGone(views, AppResources.id.configuration, Build.VERSION.SDK_INT < 31);
        return views;
    }

    public void setClickHandler(ClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Hidden cells keep the layout's own look, because nothing is set. With a background, the
     * container colour is cleared and the image gets alpha scaled from 0..1 to 0..255 (0.5 gives
     * 127), a tint from textColor and the iconResId drawable. Without one, textColor becomes a
     * plain background. The selected flag is not read.
     */
    protected void applyStyle(RemoteViews view, boolean selected) {
        if (this.hidden) {
            return;
        }
        if (this.useBackground) {
            int backgroundId = AppResources.id.cell_background;
            float f = this.alpha;
            view.setInt(backgroundId, "setBackgroundColor", 0);
            RemoteViewTint.setImageAlpha(view, backgroundId, (int) (255.0f * f));
            // OR-ing in 0xFF000000 makes the tint fully opaque whatever alpha bits textColor has,
            // so transparency comes only from the image alpha set just before.
            RemoteViewTint.setColorFilter(view, backgroundId, 0xFF000000 | this.textColor);
            view.setImageViewResource(backgroundId, this.iconResId);
            return;
        }
        RemoteViewTint.setBackgroundColor(view, AppResources.id.cell_container, this.textColor);
    }
}
