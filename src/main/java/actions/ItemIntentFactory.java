package actions;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the PendingIntent of a forecast item in the ongoing notification's forecast row: the
 * item's position, whether it is today, the location and the item's time.
 */
public interface ItemIntentFactory {
    PendingIntent createItemIntent(int position, boolean isToday, LocationInfo info, long time);
}
