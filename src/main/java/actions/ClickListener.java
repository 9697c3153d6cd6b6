package actions;

import android.widget.RemoteViews;

/**
 * Binds the tap actions of a widget part (the forecast widget's buttons and time cells) to its
 * views.
 */
public interface ClickListener {
    void bind(RemoteViews views);
}
