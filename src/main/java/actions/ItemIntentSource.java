package actions;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Gives the PendingIntent that a tap on a forecast cell sends: the cell's position, whether it
 * is today, the location and the cell's time.
 */
public interface ItemIntentSource {
    PendingIntent createIntent(int position, boolean isToday, LocationInfo info, long time);
}
