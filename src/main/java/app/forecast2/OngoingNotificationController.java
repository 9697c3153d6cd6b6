/*
 * Keeps a status-bar notification that shows the weather of the home location, and keeps the
 * hosting service in the foreground. onCreate posts a bare notification and calls startForeground.
 * start() then builds a NotificationMoment, registers a broadcast receiver and listeners on app,
 * location, moment, options and remote-config events, and draws the real notification; stop()
 * undoes all of this and cancels it. Every redraw rebuilds the whole notification in
 * updateNotification from weatherHolder and forecastItemId. Selecting a forecast item moves the
 * moment off live and starts a countdown whose tick returns it to live and redraws.
 */
package app.forecast2;

import app.host.startup.AppContext;

import timer.DelayTimer;
import time.TimeUtils;

import app.device.DeviceUtils;

import settings.AppSettings;

import core.Logger;
import core.SystemInfo;

import app.bridge.Analytics;
import app.bridge.BuildFlags;
import app.bridge.ErrorReporter;

import util.Check;

import notification.NotificationOptions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.options.GeneralOptions;

/**
 * Manages the ongoing notification that shows the temperature in the device status bar.
 */
public class OngoingNotificationController {
    private boolean started = false;
    /**
     * Static, so getNotificationId writes its log line only on its first call in the process, not
     * on every notify or cancel.
     */
    private static boolean versionCodeLogged;
    private Notification notification;
    private OngoingNotificationService service;
    /**
     * Set in start() and cleared in stop(). update() and weatherChangeListener check it for null,
     * and stop() uses it to tell whether there is anything to undo.
     */
    private NotificationMoment weatherHolder;
    /**
     * Created near the end of start(). Its tick runs resetToLiveListener, and
     * onForecastItemSelected restarts or stops it.
     */
    private DelayTimer countdownTimer;
    private NotificationChannel channel;
    /**
     * Selected forecast item handed to OngoingWeatherNotification.setLayoutVariant on each redraw.
     * It is reset to 0 when the moment returns to live.
     */
    private int forecastItemId = 0;
    /**
     * Static and public, so other code can read it without an instance. It is set true after each
     * notify and false after cancelNotification.
     */
    public static boolean notificationShown;

    public OngoingNotificationController (OngoingNotificationService service) {
        this.service = service;
    }

    /** The host's controller, with no service of its own; OngoingNotificationServiceController drives the service. */
    public OngoingNotificationController() {
        this(null);
    }

    /** Called when an activity of the app starts. */
    public void onActivity() {
    }

    /** Redraws the notification when it is showing. */
    public void update() {
        // Before start() or after stop(), weatherHolder is null and there is nothing to draw, so
        // the call does nothing.
        if (weatherHolder != null) updateNotificationSafely();
    }

    /**
     * The id is the version code plus 30, so the stub, the full notification, startForeground and
     * cancel all address one notification. Example: version code 120 gives id 150. A negative
     * version code falls back to 30 and, in debug builds, is also reported.
     */
    public static int getNotificationId(Context context) {
        long versionCode = AppSettings.FeatureFlags.getVersionCode();
        int notificationId = (int) versionCode + 30;
        if(versionCode < 0) {
            notificationId = 30;
        }

        if (!versionCodeLogged) {
            Logger.infof("OngoingNotificationController", "buildNotificationId: vc=%d, nid=%d", versionCode, notificationId);
            versionCodeLogged = true;
        }

        if (BuildFlags.debug) {
            if (versionCode < 0) {
                ErrorReporter.report(new IllegalStateException("Invalid version code - " + versionCode));
            }
        }
        return notificationId;
    }

    public static void cancelNotification(Context context) {
        if (OngoingNotificationService.debug) {
            Logger.log("OngoingNotificationController.cancelNotification()");
        }
        // Static so it works without a running controller. It cancels under the same id that
        // notify used, then clears notificationShown.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationId(context));
        notificationShown = false;
    }

    /**
     * Registers the "prima" channel that every builder in this class posts to. Importance is
     * DEFAULT on API 31 and up and LOW below that. onCreate calls it only on API 26 and up, where
     * NotificationChannel exists.
     */
    private NotificationChannel createChannel() {
        NotificationManager notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = android.os.Build.VERSION.SDK_INT >= 31 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;
        String channelName = service.getResources().getString(R.string.temperature_in_status_bar);
        NotificationChannel channel = new NotificationChannel("prima", channelName, importance);

        channel.setShowBadge(false);
        // A null sound keeps the channel silent even at DEFAULT importance.
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    private void onOptionsChange(Event e) {
        // Skipping here avoids reaching updateNotification while disabled, where it would report
        // an error and still post.
        if (!NotificationOptions.isOngoingNotificationEnabled()) {
            Logger.info("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
            return;
        }
        updateNotificationSafely();
    }

    private void logDebug(String format, Object... args) {
        Logger.log("OngoingNotificationController::" + String.format(format, args));
    }

    /**
     * Called when the moment model changes
     */
    private EventListener<DeltaEvent> momentListener = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent event) {
            MomentModelDelta delta = (MomentModelDelta) event.value;
            // Only a change to everything, the weather, the day or the location redraws; every
            // other delta is ignored.
            if (!delta.all && !delta.weather && !delta.day && delta.location == null) return;
            Moment momentHolder = weatherHolder.getMoment();
            // Copies the moment model's time zone into weatherHolder's moment and applies it, so a
            // location change also shifts the local time the redraw reads.
            momentHolder.setTimeZone(weatherHolder.getMomentModel().getMoment().getTimeZone());
            momentHolder.apply();
            if (!NotificationOptions.isOngoingNotificationEnabled()) {
                Logger.info("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
                return;
            }
            updateNotificationSafely();
        }
    };

    /**
     * Runs on the countdown tick. It clears the item selection, returns the moment to live and
     * redraws.
     */
    private final EventListener<Event> resetToLiveListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            logDebug("onResetToLiveTick: ");
            forecastItemId = 0;
            Moment moment = weatherHolder.getMoment();
            moment.setLive();
            moment.apply();
            updateNotificationSafely();
        }
    };

    /**
     * Handles the selection of a forecast item in the notification.
     *
     * @param intent
     * @return true if the intent is missing required extras
     */
    private boolean onForecastItemSelected(Intent intent) {
        // Start time for the debug timing log near the end of this method.
        long time = System.currentTimeMillis();
        String locationId = intent.getStringExtra("locationId");
        Check.notNull(locationId, "Ouch!");
        // A missing locationId is reported and the intent dropped before the moment is touched.
        if (locationId == null) {
            ErrorReporter.report(new IllegalArgumentException("location id NOT set"));
            return true;
        }
        // The branch below treats 0 as "not given". A date selects a whole day; otherwise a time
        // selects that instant; otherwise the moment goes back to live.
        long date = TimeUtils.parseDate(intent.getStringExtra("date"));
        long localTime = TimeUtils.parseTime(intent.getStringExtra("time"));
        Moment moment = weatherHolder.getMoment();
        if (date != 0) {
            // Re-sets the day only when the moment is on another day or not in "day" mode, so
            // tapping the current day changes nothing.
            if (TimeUtils.compareDays(moment.getLocalTime(), date) != 0 || !"day".equals(moment.mode)) {
                moment.setLocalDay(date);
            }
        } else if (localTime != 0) {
            if (moment.getLocalTime() != localTime) {
                moment.setLocalTime(localTime);
            }
        } else if (!moment.isLive()) {
            moment.setLive();
        }
        Check.isTrue(intent.hasExtra("extra_item_id"), "Ouch!");
        if (!intent.hasExtra("extra_item_id")) {
            ErrorReporter.report(new IllegalArgumentException("onIntent: selected item id missing"));
            return true;
        }
        // A value of -1 means the extra could not be read, and Check flags it.
        int toId = intent.getIntExtra("extra_item_id", -1);
        Check.isFalse(toId == -1, "Ouch!");
        // Stored before apply so the redraw below picks the layout variant for this item.
        forecastItemId = toId;
        moment.apply();
        if (Logger.debugEnabled) {
            Logger.infof("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - time);
        }
        // Off live, the countdown restarts, so it fires a fixed time after the latest selection.
        // Back at live, a running countdown is stopped so it cannot reset the moment later.
        if (!moment.isLive()) {
            countdownTimer.reset();
            countdownTimer.start();
        } else if (countdownTimer.isRunning()){
            countdownTimer.stop();
        }
        updateNotificationSafely();
        return false;
    }

    /**
     * Dispatches on the action. UPDATE and forecast selection return at once. The two block-state
     * actions redraw only when the extras say the app or channel is no longer blocked.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if("yo.notification.UPDATE".equals(action)) {
            // Clears AppContext's updatePending flag before redrawing.
            AppContext.getInstance().updatePending = false;
            updateNotificationSafely();
            return;
        }

        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
            onForecastItemSelected(intent);
            return;
        }

        if("android.app.action.APP_BLOCK_STATE_CHANGED".equals(action)) {
            // The false default means an intent without the extra counts as unblocked and redraws.
            if(!intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false)) {
                updateNotificationSafely();
            }
        }

        if("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(action)) {
            String channelId = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
            boolean isBlocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            // Block changes of other channels are ignored; only "prima" carries this notification.
            if("prima".equals(channelId)) {
                if(!isBlocked) {
                    updateNotificationSafely();
                }
            }
        }
    }

    /**
     * Receives notification actions and notification block state changes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("onReceive: intent=%s", intent);
            handleIntent(intent);
        }
    };

    /**
     * On a background load, clears the download delays set by downloadDelayListener. It also
     * forces a reload of current weather, and of the forecast when enabled, for providers the
     * remote config limits in the background.
     */
    private EventListener<Event> backgroundLoadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationWeather weather = weatherHolder.getLocation().weather;
            CurrentWeather currentWeather = weather.current;
            currentWeather.setDownloadDelay(0);
            if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.getLastResponseProviderId())) {
                currentWeather.loadWeather(true, 300000L, false);
            }
            if (NotificationOptions.isForecastEnabled()) {
                ForecastWeather forecastWeather = weatherHolder.getLocation().weather.forecast;
                forecastWeather.setDownloadDelay(0);
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getLastResponseLongtermProviderId())) {
                    forecastWeather.loadWeather(true, 300000L, false);
                }
            }
        }
    };

    private EventListener<Event> weatherChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The loaded weather reaches the moment model's weather on apply, once it is marked.
            if (weatherHolder != null) {
                weatherHolder.getMomentModel().invalidateWeather();
                weatherHolder.getMomentModel().apply();
            }
            updateNotificationSafely();
        }
    };

    /** Another home, or new info or weather requests of it: the moment model reads them, and its change redraws. */
    private EventListener<Event> locationListener = event -> weatherHolder.getMomentModel().apply();

    /**
     * Counterpart of backgroundLoadListener. For providers limited in the background, it sets the
     * delay to the remote-config value "limit_background_weather_delay_ms"; the forecast is
     * handled only when enabled.
     */
    private EventListener<Event> downloadDelayListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
            LocationWeather weather = weatherHolder.getLocation().weather;
            CurrentWeather currentWeather = weather.current;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.getLastResponseProviderId())) {
                currentWeather.setDownloadDelay(delay);
            }
            if (NotificationOptions.isForecastEnabled()) {
                ForecastWeather forecastWeather = weatherHolder.getLocation().weather.forecast;
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getLastResponseLongtermProviderId())) {
                    forecastWeather.setDownloadDelay(delay);
                }
            }
        }
    };

    /**
     * Posts a placeholder notification without weather content, used to start the foreground service.
     */
    private Notification postInitialStubNotification() {
        // Posts minimum priority, secret visibility and an empty standard layout, so
        // startForeground has a notification before any weather is loaded. It also sets
        // notificationShown.
        if (OngoingNotificationService.debug) {
            Logger.log("OngoingNotificationController.postInitialStubNotification()");
        }
        Context context = this.service;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.service, "prima");
        int sdk = android.os.Build.VERSION.SDK_INT;

        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationBuilder.setCategory(Notification.CATEGORY_STATUS);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);

        if(sdk >= 26) {
            notificationBuilder.setChannelId("prima");
        }

        RemoteViews initialView = new RemoteViews(this.service.getPackageName(), R.layout.standard_notification_layout);

        notificationBuilder.setContent(initialView);
        notificationBuilder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        notificationBuilder.setContentTitle("YoWindow");
        notificationBuilder.setContentText("");

        Notification notification = notificationBuilder.build();

        notificationManager.notify(getNotificationId(service), notification);
        notificationShown = true;

        return notification;
    }

    /**
     * Turns the UpdateFailedException raised when build() fails into an error report, so listeners
     * and the receiver never see it.
     */
    private void updateNotificationSafely() {
        try {
            updateNotification();
        } catch (UpdateFailedException e) {
            ErrorReporter.report(e);
        }
    }

    private void applyMiuiIcon(Notification notification) {
        // On MIUI, enable the customized notification icon through reflection
        if(SystemInfo.miui) {
            // Any reflection failure, such as a missing field, class or method, is swallowed and
            // leaves the notification as built.
            try {
                Field miuiNotification = notification.getClass().getDeclaredField("extraNotification");
                Object miuiNotificationObject = miuiNotification.get(notification);
                Class<?> aClass = Class.forName("android.app.MiuiNotification");
                Method method = aClass.getMethod("setCustomizedIcon", boolean.class);
                method.invoke(miuiNotificationObject, true);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Update notification content and icon image
     */
    private Notification updateNotification() throws UpdateFailedException {
        if (OngoingNotificationService.debug) {
            Logger.log("OngoingNotificationController.updateNotification()");
        }
        // Draws nothing when app initialisation failed; every caller ignores the returned value.
        if (AppContext.getInstance().initError != null) return null;
        Context context = this.service;
        long now = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.service, "prima");
        // HIGH while the temperature option is on, otherwise MIN.
        int priority = NotificationCompat.PRIORITY_HIGH;
        if (!NotificationOptions.temperatureOptions.isEnabled()) {
            priority = NotificationCompat.PRIORITY_MIN;
        }

        int sdk = android.os.Build.VERSION.SDK_INT;

        notificationBuilder.setPriority(priority);
        notificationBuilder.setCategory(Notification.CATEGORY_STATUS);

        if(sdk >= 26) {
            notificationBuilder.setChannelId("prima");
        }

        boolean lockScreenVisible = NotificationOptions.isOnLockScreenEnabled();
        // Example: with the lock-screen option off on API 21 or later, visibility is SECRET; in
        // every other case it is PUBLIC.
        notificationBuilder.setVisibility(!lockScreenVisible && sdk >= 21 ? NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setGroup("ongoing");
        notificationBuilder.setGroupSummary(true);

        // All content comes from OngoingWeatherNotification, drawn from weatherHolder. The big
        // layout is used when the forecast is enabled, and the variant follows forecastItemId.
        OngoingWeatherNotification weatherNotification = new OngoingWeatherNotification(service, weatherHolder);
        weatherNotification.setBigContent(NotificationOptions.isForecastEnabled());
        weatherNotification.setLayoutVariant(forecastItemId);
        weatherNotification.applyTo(notificationBuilder);

        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);

        Notification notification;
        // A NullPointerException from build() becomes UpdateFailedException, which the callers
        // report.
        try {
            notification = notificationBuilder.build();
        } catch (NullPointerException e) {
            throw new UpdateFailedException();
        }
        applyMiuiIcon(notification);

        if (Logger.debugEnabled) {
            Logger.infof("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - now);
        }

        boolean appAllowedToShowNotifications = DeviceUtils.areNotificationsEnabled(service);
        boolean channelAllowedToShowNotifications = DeviceUtils.isChannelEnabled(service, "prima");
        boolean notificationsSystemBlocked = !appAllowedToShowNotifications || !channelAllowedToShowNotifications;

        // Acts only when the system block state differs from the stored one, so each transition is
        // handled once. Becoming blocked resets the "temperatureNotificationMissing" offer;
        // recovering logs an analytics event. The new state is then stored.
        if (NotificationOptions.isOngoingNotificationSystemBlocked() != notificationsSystemBlocked) {
            if(notificationsSystemBlocked) {
                GeneralOptions.resetNextOfferLaunch("temperatureNotificationMissing");
            } else {
                Analytics.logEvent("temperature_notification_recovered", null);
            }

            NotificationOptions.setOngoingNotificationSystemBlocked(notificationsSystemBlocked);
        }

        // The timer is restarted so the log below times only the notify call.
        now = System.currentTimeMillis();
        int notificationId = getNotificationId(service);
        // Reaching here while the option is off is checked and reported, but the notification is
        // still posted.
        Check.isTrue(NotificationOptions.isOngoingNotificationEnabled(), "Disabled!");
        if (!NotificationOptions.isOngoingNotificationEnabled()) {
            ErrorReporter.report(new RuntimeException("Notification is disabled in settings"));
        }

        notificationManager.notify(notificationId, notification);
        notificationShown = true;
        Logger.infof("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - now);

        return notification;
    }

    /**
     * Passes options changes to onOptionsChange, cast to Event.
     */
    private EventListener<Object> optionsListener = event -> OngoingNotificationController.this.onOptionsChange((Event) event);

    private EventListener<Object> remoteConfigListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            // Reapplies auto-update when the remote config changes. The forecast updates only if
            // the forecast option is also on.
            LocationWeather weather = weatherHolder.getLocation().weather;
            CurrentWeather current = weather.current;
            ForecastWeather forecast = weather.forecast;
            boolean allow = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            current.setAutoUpdate(allow);
            forecast.setAutoUpdate(allow && NotificationOptions.isForecastEnabled());
        }
    };

    /**
     * Stops updates and removes the notification.
     */
    public void stop() {
        // Returns early if start() never ran or stop() already did.
        if (weatherHolder == null) return;

        cancelNotification(service);

        notification = null;

        // This local shadows the field; this.weatherHolder below still means the
        // NotificationMoment, which is disposed and cleared after its listener is removed and
        // auto-update is turned off.
        LocationWeather weatherHolder = this.weatherHolder.getLocation().weather;
        CurrentWeather current = weatherHolder.current;
        ForecastWeather forecastWeather = weatherHolder.forecast;
        MomentModel momentModel = this.weatherHolder.getMomentModel();
        momentModel.getOnChange().remove(momentListener);
        current.setAutoUpdate(false);
        forecastWeather.setAutoUpdate(false);
        this.weatherHolder.dispose();
        this.weatherHolder = null;

        // The receiver was registered on the application context in start(), so it is unregistered
        // from the same context.
        service.getApplicationContext().unregisterReceiver(receiver);
        receiver = null;
        AppContext.getInstance().onBackgroundLoad.remove(backgroundLoadListener);
        AppContext.getInstance().onDownloadDelay.remove(downloadDelayListener);
        AppContext.getInstance().onWeatherChange.remove(weatherChangeListener);

        YoModel.options.onChange.remove(optionsListener);
        YoModel.remoteConfig.onChange.remove(remoteConfigListener);

        // The tick listener is removed before the timer stops, so a pending tick cannot reset a
        // disposed moment.
        countdownTimer.onTick.remove(resetToLiveListener);
        countdownTimer.stop();
        countdownTimer = null;
    }

    /**
     * On API 26 and up the "prima" channel must exist before the stub is posted to it.
     * startForeground then reuses the stub under the shared id, before start() draws real content.
     */
    public void onCreate() {
        if(Build.VERSION.SDK_INT >= 26) {
            channel = createChannel();
        }

        notification = postInitialStubNotification();

        if (OngoingNotificationService.debug) {
            Logger.log("OngoingNotificationController.onCreate(), before startForeground()");
        }

        int id = getNotificationId(this.service);
        this.service.startForeground(id, notification);
    }

    public void onStartCommand(Intent intent) {
        // A null intent is ignored; of the non-null ones, only the UPDATE action leads to a
        // redraw.
        if(intent == null) {
            return;
        }

        if("yo.notification.UPDATE".equals(intent.getAction())) {
            updateNotificationSafely();
        }
    }

    /**
     * Starts notification updates.
     */
    public void start() {
        if (OngoingNotificationService.debug) {
            Logger.log("OngoingNotificationController.start()");
        }
        // Does nothing after an initialisation failure.
        if (AppContext.getInstance().initError != null) return;
        // Without a service there is nothing to draw into.
        if (this.service == null) return;

        // A second start without stop() in between throws, since listeners and the receiver would
        // otherwise be registered twice.
        if (this.weatherHolder != null) {
            throw new RuntimeException("OngoingNotificationController already started");
        }

        this.weatherHolder = new NotificationMoment();

        Location location = weatherHolder.getLocation();
        LocationWeather locationWeatherHolder = location.weather;
        CurrentWeather current = locationWeatherHolder.current;
        ForecastWeather forecast = locationWeatherHolder.forecast;
        MomentModel momentModel = weatherHolder.getMomentModel();

        IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        filter.addAction("yo.notification.UPDATE");
        filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
        filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app or the system.
        ContextCompat.registerReceiver(this.service.getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        AppContext.getInstance().onBackgroundLoad.add(backgroundLoadListener);
        AppContext.getInstance().onDownloadDelay.add(downloadDelayListener);
        AppContext.getInstance().onWeatherChange.add(weatherChangeListener);

        // The listeners are added before location.select. The selection's change then reaches
        // locationListener, which applies the moment model, whose change reaches momentListener
        // and redraws.
        momentModel.getOnChange().add(momentListener);
        location.onChange.add(locationListener);

        location.select("#home");
        momentModel.apply();

        // Filling from the cache needs both device support for scheduled downloads and the remote
        // flag; none of this block runs in test builds.
        boolean allowScheduleDownloads = DeviceUtils.supportsScheduledDownloads && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
        if (!BuildFlags.test) {
            if (allowScheduleDownloads) {
                LocationManager manager = AppContext.getInstance().getModel().getLocationManager();
                manager.updateWeatherFromCache(location.getId(), "current");
                manager.updateWeatherFromCache(location.getId(), "forecast");
            }
            // Example: with the schedule flag on and aggressive download not allowed, autoUpdate
            // is false. With the flag off, it is true either way.
            boolean autoUpdate = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
                    || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
            WeatherUpdater currentUpdater = current;
            // Both updaters are marked as background and given the long retry intervals before
            // auto-update is switched on.
            currentUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            currentUpdater.background = true;
            current.setAutoUpdate(autoUpdate);

            WeatherUpdater forecastUpdater = forecast;
            forecastUpdater.background = true;
            forecastUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            forecast.setAutoUpdate(autoUpdate && NotificationOptions.isForecastEnabled());
        }
        // First draw, called directly but with the same reporting as updateNotificationSafely.
        try {
            updateNotification();
        } catch (UpdateFailedException e) {
            ErrorReporter.report(e);
        }

        // Delay of 5 * 60 * 1000 ms, that is five minutes. onForecastItemSelected restarts it
        // after each selection that leaves live.
        countdownTimer = new DelayTimer(5 * 60 * 1000L, 1);
        countdownTimer.onTick.add(resetToLiveListener);

        // The options and remote-config listeners are added last, after the first draw.
        YoModel.options.onChange.add(optionsListener);
        YoModel.remoteConfig.onChange.add(remoteConfigListener);
    }

    /**
     * Thrown only by updateNotification when build() raises a NullPointerException.
     */
    private class UpdateFailedException extends Exception {
    }
}
