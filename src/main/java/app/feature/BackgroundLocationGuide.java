/*
 * Decides whether the background-location permission prompt is worth showing and runs it as a
 * timed startup guide. shouldShowGuide requires API 29 or later, a missing permission, the user's
 * show flag, a two-day gap since the last showing, geolocation turned on, and at least one widget
 * or active activity. launch builds the permission helper, picks the hint text and stores the
 * current time as the start of the cooldown. A one-shot result listener saves the remind-later
 * choice and finishes the guide, and onStop releases the helper when the guide is finishing.
 */
package app.feature;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.host.startup.AppContext;
import app.host.startup.BackgroundLocationPermission;

import rs.lib.mp.event.EventListener;

import i18n.Strings;

import time.TimeUtils;

import yo.lib.mp.model.options.GeneralOptions;

public class BackgroundLocationGuide extends TimedLaunchController {
    private BackgroundLocationPermission guide;

    public BackgroundLocationGuide(StartupGuideController host) {
        super(host);
    }

    public static boolean shouldShowGuide(Activity activity) {
        // ACCESS_BACKGROUND_LOCATION is a separate runtime permission only from API 29, so older
        // systems never need this guide.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }

        int status = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (status == PackageManager.PERMISSION_GRANTED) {
            // reset timestamp to enable the guide again
            GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setTimestamp(0);
            return false;
        }

        GeneralOptions options = GeneralOptions.INSTANCE;
        if (!options.getBackgroundLocationDisabledGuide().getToShow()) {
            // user selected to not show the guide
            return false;
        }

        // do not show the guide more often than each 2 days
        long now = TimeUtils.now();
        long disabledTime = options.getBackgroundLocationDisabledGuide().getTimestamp();
        // The limit is 172,800,000 ms, which still fits in an int. For example, a timestamp set 30
        // hours ago gives 108,000,000, which is below the limit, so the guide stays hidden.
        if (!TimeUtils.isUnset(disabledTime) && (now - disabledTime) < 2 * 24 * 60 * 60 * 1000) {
            return false;
        }

        // the guide is needed only when widgets or a wallpaper are present
        boolean noActivities = AppContext.getInstance().getModel().getWidgetManager().getWidgetIds().length != 0;
        boolean hasActivities = AppContext.getInstance().hasActiveActivities();

        return AppContext.getInstance().getModel().getLocationManager().isGeoLocationEnabled()
                && (hasActivities || noActivities);

    }

    @Override
    protected void launch() {
        // The helper is kept in a field so the dismissal listener and onStop can reach it later.
        this.guide = new BackgroundLocationPermission(((StartupGuideController) getHost()).getMainFragment().getPermissionUiController(), BackgroundLocationPermission.REQUEST_CODE);

        String appNameHint;
        boolean noActivities = AppContext.getInstance().getModel().getWidgetManager().getWidgetIds().length != 0;
        boolean hasActivities = AppContext.getInstance().hasActiveActivities();
        // The widget text wins when both widgets and activities exist. If neither holds at launch
        // time, even though shouldShowGuide passed earlier, launch throws instead of showing a
        // prompt with no hint.
        if (noActivities) {
            appNameHint = Strings.get("YoWindow widgets are not able to display your current location.");
        } else if (hasActivities) {
            appNameHint = Strings.get("YoWindow Wallpaper is not able to display your current location.");
        } else {
            throw new IllegalStateException("no wallpaper or widgets found");
        }

        guide.setAppName(appNameHint);
        guide.setRemindLaterEnabled(true);
        // addOnce detaches the listener after the first result, so each launch finishes the guide
        // at most once.
        guide.resultEmitter.addOnce(this.onGuideDismissed);
        guide.requestBackgroundLocation();

        long now = TimeUtils.now();
        // The cooldown starts when the request is made, not when the user answers.
        GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setTimestamp(now);
    }

    private EventListener onGuideDismissed = new EventListener() {
        @Override
        public void onEvent(Object e) {
            // If remind-later is unchecked, toShow becomes false and shouldShowGuide returns false
            // from then on. Nulling the field stops onStop from destroying the helper a second
            // time.
            GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setToShow(guide.remindMeLaterChecked);
            guide = null;
            if (isFinishing()) return;
            finishGuide();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // A stop that is not final keeps the helper, so a pending permission request can still
        // report its result.
        if (isFinishing()) {
            if (guide != null) {
                guide.onDestroy();
                guide = null;
            }
        }
    }
}
