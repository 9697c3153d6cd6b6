/*
 * Decides once a day, in the home location's morning, whether rain, hail or a thunderstorm is
 * expected there, and posts one reminder notification with a custom layout. start() hooks TV-mode,
 * option and home-location signals and calls updateControllerState, which sets an exact morning
 * alarm and a screen-on receiver, or tears both down when disabled or stopped. The alarm path
 * (onAutomaticCheckAlarm) and the screen-on path both go through startRainCheck, which checks the
 * last-check day, silence hours and checkRunning before enqueueing a unique WorkManager chain.
 * checkForRain merges current weather with today's forecast slots, notifies, schedules a noon
 * cancel and records the check, which moves the next alarm to the following morning.
 */
package app.rain;

import app.host.startup.AppContext;

import time.TimeUtils;

import system.AppHolder;
import app.bridge.BuildFlags;
import core.Logger;

import app.debug.IntentFactory;
import device.AlarmUtils;
import app.device.NotificationChannels;
import app.device.PendingIntentUtils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.bridge.Analytics;
import core.DebugFlags;
import app.bridge.ErrorReporter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import notification.NotificationOptions;

import app.widget.util.RemoteViewTint;

import setup.Initializer;
import util.TextBreaker;

import theme.ThemePalette;

import rs.lib.mp.event.Signal;

import rs.lib.mp.RsError;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationManagerDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

public class RainNotificationController {
    /**
     * Used for receiver registration, alarms, WorkManager, broadcasts and drawable lookup.
     */
    private final Context context;
    /**
     * True from start() until stop(); scheduling, rain checks and the TV listener all read it.
     */
    private boolean started;
    /**
     * Fixed home id taken at start; when it was null then, homeListener fills it in later and
     * schedules the first alarm.
     */
    private String homeId;
    /**
     * Created lazily by getLocation and normally bound to "#home"; runTestCheck may point it at
     * the selected location until checkForRain selects home again.
     */
    private Location location;
    public Signal helper;
    /**
     * Non-null exactly while the screen-on receiver is registered, so updateControllerState also
     * uses it as the "controller active" marker.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Set by runTestCheck. While true, the day and silence-hour gates are bypassed, forecast
     * changes are ignored and errors are shown as a toast; checkForRain clears it.
     */
    private boolean forceCheck;
    /**
     * Only read by isSilenceHours, where true lifts the 6:00 to 12:00 window.
     */
    private boolean silenceExempt;
    /**
     * Set from outside through setCheckRunning; startRainCheck will not enqueue another check
     * while it is true.
     */
    private boolean checkRunning;
    private final LocationManager locationManager;
    /**
     * Used only to delay clearing forceCheck after a forced check that found rain.
     */
    private Handler handler;
    private boolean verbose;

    /**
     * Any options change re-runs updateControllerState, so toggling rain notifications starts or
     * stops scheduling at once.
     */
    private EventListener optionsListener = (e) -> {
        this.onOptionsChanged((Event) e);
    };
    private EventListener tvStatusListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            // The event value is expected to be a Boolean; a null value is ignored.
            this.onTvStatusChanged((Boolean) e);
        }

        public void onTvStatusChanged(Boolean isTv) {
            Logger.infoFormat("RainNotificationController", "onTvStatusChange: %b, started=%b", isTv, started);
            if (isTv != null) {
                // Switching into TV mode stops the controller; switching back does not restart it.
                if (isTv && started) {
                    stop();
                }

            }
        }
    };
    /**
     * Attached to the location's forecast signal once, when getLocation creates the location.
     */
    private EventListener forecastListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            Logger.info("RainNotificationController", "onForecastChanged");
            // Skipped during forced checks so forecast updates for a test location cannot cancel
            // the notification the test is about to show.
            if (!forceCheck) {
                checkForecastChanged();
            }

        }
    };
    private EventListener homeListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            this.onHomeLocationChanged((Event) e);
        }

        public void onHomeLocationChanged(Event e) {
            // Acts only when a fixed home exists and the delta reports a home change; other
            // location changes are ignored.
            if (hasHomeLocation()) {
                DeltaEvent event = (DeltaEvent) e;
                if (((LocationManagerDelta) event.value).home) {
                    // Re-runs the forecast against the new home, which can cancel a notification
                    // whose rain no longer applies.
                    checkForecastChanged();
                    LocationManager locMan = locationManager;
                    // Covers a controller started before any home was set: the first home adopted
                    // here gets its alarm scheduled now.
                    if (homeId == null && locMan.getFixedHomeId() != null) {
                        homeId = locMan.getFixedHomeId();
                        scheduleIfEnabled();
                    }

                }
            }
        }
    };

    /**
     * Only resolves dependencies; nothing is registered or scheduled until start() is called.
     */
    public RainNotificationController(Context context) {
        this.locationManager = AppContext.getInstance().getModel().getLocationManager();
        this.helper = new Signal();
        this.verbose = DebugFlags.verbose;
        this.context = context;
        this.handler = AppHolder.get().getHandler();
    }

    /**
     * Builds the title line: a headline for the expected weather, then ". " and a short label for
     * every other non-null slot. For example, expected rain plus a different thunderstorm slot
     * gives "Rain expected. Thunderstorm". Entry 1 is also skipped when the expected weather
     * equals getSecondary(), so that weather is not listed twice.
     */
    private String describeForecast(RainForecast forecast) {
        StringBuilder sb = new StringBuilder();
        MomentWeather expected = forecast.getExpected();
        sb.append(this.describeExpectedHeadline(expected));

        for (int i = 0; i < forecast.weathers.length; ++i) {
            MomentWeather weather = forecast.weathers[i];
            if (weather != null && weather != forecast.getExpected() && (i != 1 || forecast.getExpected() != forecast.getSecondary())) {
                sb.append(". ");
                sb.append(this.describeWeatherShort(weather));
            }
        }

        return sb.toString();
    }

    private String describeExpectedHeadline(MomentWeather weather) {
        // Precedence is thunderstorm, then hail; anything else, including plain rain, is reported
        // as rain.
        if (weather.sky.thunderstorm.have()) {
            return Strings.get("Thunderstorm expected");
        } else if (weather.sky.precipitation.isHail()) {
            return Strings.get("Hail expected");
        } else {
            return Strings.get("Rain expected");
        }
    }

    private String describeTimeOfDay(long dayTime) {
        // Slots 0, 1 and 2 map to morning, daytime and evening; any other slot value falls through
        // to night.
        int slot = RainForecast.timeOfDaySlot(dayTime);
        if (slot == 0) {
            return Strings.get("In the morning");
        } else if (slot == 1) {
            return Strings.get("During the daytime");
        } else if (slot == 2) {
            return Strings.get("In the evening");
        } else {
            return Strings.get("At night");
        }
    }

    private String describeWeatherShort(MomentWeather weather) {
        if (weather.sky.thunderstorm.have()) {
            return Strings.get("Thunderstorm");
        } else if (weather.sky.precipitation.isHail()) {
            return Strings.get("Hail");
        } else {
            return Strings.get("Rain");
        }
    }

    /**
     * Only a fixed home counts here; resolveHomeId, used elsewhere, may still return an id when
     * this is false.
     */
    private boolean hasHomeLocation() {
        return this.locationManager.getFixedHomeId() != null;
    }

    private void clearForceCheck() {
        this.forceCheck = false;
    }

    private void onOptionsChanged(Event event) {
        this.updateControllerState();
    }

    private void onScreenOn() {
        Logger.info("RainNotificationController", "onScreenOn:");
        this.startRainCheck("screenOn");
    }

    /**
     * Common entry for screen-on and alarm triggers. The gates run in order: controller started,
     * home present, then the first-run record, the once-a-day rule, silence hours and an already
     * running check. Only if all pass is a new check enqueued.
     */
    private void startRainCheck(String tag) {
        Logger.infoFormat("RainNotificationController", "onStartRainCheck: %s", tag);
        this.ensureNotTv();
        if (!this.started) {
            return;
        }
        if (!this.hasHomeLocation()) {
            return;
        }
        // Read before the first-run branch so the timestamp written there cannot change this
        // call's decision.
        boolean isCheckDueToday = this.isCheckDueToday();
        GeneralOptions options = GeneralOptions.INSTANCE;
        // First-ever call only records the time and does not check; isCheckDueToday then returns
        // false until the next calendar day.
        if (options.getLastRainCheckGmt() == 0L) {
            options.setLastRainCheckGmt(System.currentTimeMillis());
        } else if (!isCheckDueToday) {
            Logger.debug("RainNotificationController", "onStartRainCheck: rain check already performed today");
        } else if (this.isSilenceHours()) {
            Logger.debug("RainNotificationController", "Rain checks NOT allowed during silence hours");
        } else if (this.checkRunning) {
            Logger.debug("RainNotificationController", "onStartRainCheck: already running");
        } else {
            // Pending check work is cancelled first because enqueueRainCheck uses KEEP and would
            // otherwise leave an older request in place.
            WeatherUpdateWorker.cancelRainCheck(this.context);
            this.enqueueRainCheck(1000L, tag);
        }
    }

    /**
     * Each screen-on tries a rain check; the gates in startRainCheck limit it to one real check
     * per day.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOn();
            }
        };
        ContextCompat.registerReceiver(this.context, this.screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Reports the misuse but does not throw, so callers carry on after it.
     */
    private void ensureNotTv() {
        if (BuildFlags.isTv) {
            ErrorReporter.Debug.report(new IllegalStateException("Rain notification NOT allowed on TV"));
        }
    }

    private void scheduleAutomaticCheck() {
        // Times are worked out in home-local time and turned into a delay, so the alarm lands at
        // the right wall-clock moment whatever the device zone is.
        long localNow = this.getCurrentTime();
        long hour = TimeUtils.getHours(localNow);
        long timeMillis;
        // Check at 9:00 local time with up to two hours of random spread
        if (this.isCheckDueToday() && hour < 12L) {
            // Between 9:00 and 11:59 on a due day, the check fires after 10 seconds.
            if (hour >= 9L) {
                timeMillis = localNow + 10000L;
            } else {
                // Before 9:00 the check is set for 9:00 plus up to two hours of random spread. At
                // 7:30 with a draw of 0.625, 9:00 + 75 min = 10:15, so the delay is 2h45m.
                long base = TimeUtils.timeAtHour(localNow, 9.0F);
                timeMillis = base + (long) (Math.random() * 2.0 * 3600000.0);
            }
        } else {
            // Already checked today, or past noon: 9:00 on the next local day plus the same random
            // spread.
            long tomorrow = TimeUtils.timeAtHour(localNow + 24 * 3600000L, 9.0F);
            timeMillis = tomorrow + (long) (Math.random() * 2.0 * 3600000.0);
        }

        long delay = timeMillis - localNow;
        // The local-time delay is added to the system clock because AlarmUtils takes an epoch
        // time.
        long alarmMillis = System.currentTimeMillis() + delay;
        String debugString = String.format("now=%s, checkAt=%s, alarmGmt=%s",
                TimeUtils.formatTime(localNow), TimeUtils.formatTime(timeMillis), TimeUtils.formatTime(alarmMillis));
        if (DebugFlags.logSchedule) {
            Logger.infoFormat("RainNotificationController", "scheduleAutomaticCheck: %s", debugString);
        }
        // cancelAutomaticAlarm rebuilds the same PendingIntent (request code 40) to remove this
        // alarm.
        PendingIntent pendingIntent = createCheckAlarmIntent(context);
        AlarmUtils.setAlarm(this.context, alarmMillis, pendingIntent);
    }

    /**
     * Schedules removal of the morning notification at home-local noon; when called at or after
     * noon, nothing is scheduled.
     */
    private void scheduleNotificationCancel() {
        long localNow = this.getCurrentTime();
        if (TimeUtils.getHours(localNow) >= 12L) {
            return;
        }
        AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CancelNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntentUtils.getBroadcastPendingIntent(
                context, 35, intent, 134217728);
        // Uses resolveHomeId through getHomeLocationInfo; checkForRain only gets here after a rain
        // forecast was built for home.
        LocationInfo info = getHomeLocationInfo();
        // getLocalNoon is built from home-local time, so it is shifted back by the home time zone
        // before being used as an RTC alarm.
        long afterNoon = TimeUtils.localToGmt(this.getLocalNoon(), info.getTimeZone());
        if (DebugFlags.verbose) {
            Logger.info("RainNotificationController", "scheduleNotificationCancel: after " +
                    TimeUtils.formatDuration(afterNoon - System.currentTimeMillis()));
        }
        // AlarmManager.RTC does not wake the device; the cancel broadcast goes out at the first
        // wake after noon.
        alarmMgr.set(AlarmManager.RTC, afterNoon, pendingIntent);
    }

    /**
     * Builds the second line from an optional time-of-day phrase, a chance percentage and the home
     * title, joined by ". ". For times {0, t, 0, 0} with probability 0.65 the line is the phrase
     * for t, then "Chance 65%", then the location title.
     */
    private void showNotification(RainForecast forecast) {
        Logger.info("RainNotificationController", "showNotification");
        String formula = describeForecast(forecast);
        StringBuilder sb = new StringBuilder();
        long[] times = forecast.times;
        int single = -1;

        // Looks for exactly one filled time-of-day slot from 1 onward. A second filled slot
        // clears the selection.
        for (int i = 1; i < times.length; ++i) {
            // Only a single filled slot gives a clear time; with two or more, no time phrase is
            // shown.
            if (times[i] != 0L) {
                if (single == -1) {
                    single = i;
                } else {
                    single = -1;
                    break;
                }
            }
        }

        if (single != -1) {
            sb.append(this.describeTimeOfDay(times[single]));
        }

        MomentWeather expected = forecast.getExpected();
        float prob = expected.sky.precipitation.probability;
        if (!Float.isNaN(prob)) {
            // Probability is a 0..1 fraction; for example 0.645 becomes 64.5 and rounds to 65.
            int probPercent = Math.round(prob * 100.0F);
            Logger.debug("RainNotificationController", "showNotification: prob=%d", probPercent);
            if (sb.length() > 0) {
                sb.append(". ");
            }
            sb.append(Strings.format("Chance {0}%", Integer.toString(probPercent)));
        }

        // The location title always follows, so any earlier text needs a trailing separator.
        if (sb.length() > 0) {
            sb.append(". ");
        }

        LocationInfo info = getHomeLocationInfo();
        sb.append(info.formatTitle());
        String top = sb.toString();
        // The forecast summary is passed as the first argument and the time/chance/location line
        // as the second.
        this.postNotification(formula, top, this.getNotificationIcon(expected));
    }

    /**
     * Posts the reminder with a custom RemoteViews layout. Theme colors are applied only where the
     * palette gives a value. The first argument fills view R.id.top and the content title; the
     * second fills view R.id.bottom and the content text.
     */
    private void postNotification(String bottom, String top, int iconResId) {
        Logger.infoFormat("RainNotificationController", "showNotification: %s, %s", bottom, top);
        Context appContext = AppHolder.get().getContext();
        NotificationManager notificationMgr = (NotificationManager) appContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "warnings");
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        // The low-importance "warnings" channel is passed to createChannel before each post; the
        // builder is bound to the same id.
        NotificationChannels.createChannel(appContext, "warnings", Strings.get("Umbrella reminder"),
                Strings.get("Rain warning in the morning"),
                NotificationManager.IMPORTANCE_LOW);
        builder.setChannelId("warnings");
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
        builder.setGroup("rain");
        builder.setGroupSummary(true);
        RemoteViews rv = new RemoteViews(appContext.getPackageName(), R.layout.rain_notification);
        ThemePalette t = ThemePalette.forTheme(NotificationOptions.theme);
        Integer notificationBg = t.backgroundColor;
        if (notificationBg != null) {
            RemoteViewTint.setBackgroundColor(rv, R.id.background, notificationBg);
        }

        // The in-layout umbrella icon is shown only below API 31 and hidden (GONE) from API 31 on.
        boolean isLegacy = Build.VERSION.SDK_INT < 31;
        RemoteViewTint.setViewVisibleOrGone(rv, R.id.icon, isLegacy);
        if (isLegacy) {
            rv.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        }

        rv.setImageViewResource(R.id.weather_icon, iconResId);
        rv.setTextViewText(R.id.top, bottom);
        Integer titleColor = t.titleColor;
        if (titleColor != null) {
            rv.setTextColor(R.id.top, titleColor);
        }

        Intent contentIntent = IntentFactory.createMainIntent(appContext);
        contentIntent.addCategory("rain_notification");
        // The tap intent carries the resolved home id so the opened screen can show the location
        // the reminder refers to.
        contentIntent.putExtra("locationId", this.locationManager.resolveHomeId());
        builder.setContentIntent(PendingIntentUtils.getActivityPendingIntent(
                appContext, 34, contentIntent, 134217728));
        // The lower text view is filled only when there is text; otherwise the layout's own
        // content stays.
        if (!TextUtils.isEmpty(top)) {
            rv.setTextViewText(R.id.bottom, top);
            Integer textColor = t.textColor;
            if (textColor != null) {
                rv.setTextColor(R.id.bottom, textColor);
            }
        }

        builder.setContent(rv);
        builder.setContentTitle(bottom);
        builder.setContentText(top);
        // The fixed id 32 means a new reminder replaces an older one instead of stacking.
        notificationMgr.notify(32, builder.build());
        Analytics.logEvent("morning_rain_notification", null);
    }

    private void unregisterScreenReceiver() {
        // Safe to call twice; the null check and reset keep registration and removal paired.
        if (this.screenReceiver == null) {
            return;
        }
        this.context.unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
    }

    /**
     * Moves the controller between active and inactive based on the enabled option and started.
     * The active branch runs once per activation, because a registered receiver makes later calls
     * return early. The inactive branch always sends a notification cancel, but cancels the alarm,
     * the pending work and the receiver only if it was active.
     */
    private void updateControllerState() {
        boolean rainNotificationsEnabled = NotificationOptions.rainOptions.isEnabled();
        Logger.infoFormat("RainNotificationController", "updateControllerState: enabled=%b, started=%b", rainNotificationsEnabled, this.started);
        if (rainNotificationsEnabled && started) {
            if (this.screenReceiver != null) {
                return;
            }
            // Without a home the receiver is still registered; homeListener schedules the alarm
            // once a home appears.
            if (this.hasHomeLocation()) {
                this.scheduleIfEnabled();
            }
            registerScreenReceiver();
        } else {
            cancelNotification();
            if (this.screenReceiver == null) {
                return;
            }
            cancelAutomaticAlarm();
            WeatherUpdateWorker.cancelRainCheck(this.context);
            unregisterScreenReceiver();
        }
    }

    /**
     * Explicit component plus package keeps the broadcast inside this app; the same request code
     * lets cancelAutomaticAlarm match it.
     */
    private static PendingIntent createCheckAlarmIntent(Context context) {
        Intent intent = new Intent(context, CheckAlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        return PendingIntentUtils.getBroadcastPendingIntent(context, 40, intent, 134217728);
    }

    /**
     * Dismissal is delegated to CancelNotificationReceiver through a "cancel" action broadcast.
     */
    private void cancelNotification() {
        Logger.debug("RainNotificationController", "cancelNotification");
        Intent notifyCancelIntent = new Intent(context, CancelNotificationReceiver.class);
        notifyCancelIntent.setAction("cancel");
        context.sendBroadcast(notifyCancelIntent);
    }

    private void cancelAutomaticAlarm() {
        PendingIntent alarmIntent = createCheckAlarmIntent(this.context);
        AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Recording the time makes isCheckDueToday false for the rest of the day, so scheduleIfEnabled
     * moves the alarm to the next morning.
     */
    private void finishRainCheck() {
        Logger.debug("RainNotificationController", "doAfterRainCheckFinished");
        GeneralOptions.INSTANCE.setLastRainCheckGmt(System.currentTimeMillis());
        this.scheduleIfEnabled();
    }

    /**
     * Keeps the wetter weather in a slot. An empty slot takes the candidate, and a candidate with
     * unknown (NaN) probability always replaces. Otherwise the candidate replaces only if the
     * stored probability is known and the candidate's is strictly higher. Stored 0.4 with
     * candidate 0.6 replaces; candidate 0.4 does not; stored NaN with candidate 0.6 keeps the
     * stored one.
     */
    private void keepBetterWeather(RainForecast forecast, int index, MomentWeather candidate) {
        float candidateProb = candidate.sky.precipitation.probability;
        MomentWeather found = forecast.weathers[index];
        if (found == null) {
            forecast.weathers[index] = candidate;
        } else {
            float foundProb = found.sky.precipitation.probability;
            if (Float.isNaN(candidateProb)) {
                forecast.weathers[index] = candidate;
            } else if (!Float.isNaN(foundProb) && !(candidateProb <= foundProb)) {
                forecast.weathers[index] = candidate;
            }
        }
    }

    private RainForecast findRainForecast() {
        RainForecast rainFromCurrent = this.currentWeatherRain();
        // Without forecast data only current weather counts, and no "rain not found" error is set
        // on this path.
        if (!this.getLocation().weather.forecast.have()) {
            return rainFromCurrent;
        }
        RainForecast rainFromForecast = this.forecastRainSlots();
        MomentWeather rainFound = rainFromCurrent.getExpected();
        if (rainFound != null) {
            // Current rain competes with the forecast entry of its own kind of weather, not with
            // slot 0.
            int slotIndex = RainForecast.slotOf(rainFound);
            MomentWeather forecastInSlot = rainFromForecast.weathers[slotIndex];
            float currentProbability = rainFound.sky.precipitation.probability;
            float rainForecastProbability;
            if (forecastInSlot == null) {
                rainForecastProbability = Float.NaN;
            } else {
                rainForecastProbability = forecastInSlot.sky.precipitation.probability;
            }

            // Current weather wins when either probability is unknown or the forecast is less
            // likely. For example, current 0.8 against slot 0.5 makes current both the expected
            // weather and that slot's entry; current 0.3 against 0.5 keeps the forecast.
            if (Float.isNaN(currentProbability) || Float.isNaN(rainForecastProbability) || rainForecastProbability < currentProbability) {
                rainFromForecast.setExpected(rainFromCurrent.getExpected());
                rainFromForecast.weathers[slotIndex] = rainFromCurrent.getExpected();
            }

            // When no forecast interval set a time, updateTimes is asked to derive them, which
            // also covers rain taken only from current weather.
            if (rainFromForecast.times[0] == 0L) {
                rainFromForecast.updateTimes();
            }
        }

        // A check with no rain still returns a result; error carries the reason, and checkForRain
        // shows it only in forced mode.
        if (rainFromForecast.getExpected() == null) {
            rainFromForecast.error = new RsError("error", "rain not found");
        }

        return rainFromForecast;
    }

    private RainForecast currentWeatherRain() {
        RainForecast current = new RainForecast();
        MomentWeather moment = this.getLocation().weather.current.weather;
        Precipitation precipitation = moment.sky.precipitation;
        // A current-weather record marked absent (have false) never counts, whatever its
        // precipitation fields say.
        if (moment.have && (precipitation.isRain() || precipitation.isHail() || moment.sky.thunderstorm.have())) {
            current.setExpected(moment);
        }

        return current;
    }

    /**
     * Scans today's forecast intervals from the current one up to, but not including, the interval
     * holding 23:59 home time. Each interval with known rain-type weather and probability of at
     * least 0.2, or unknown, competes for its own slot and for overall slot 0. When the end index
     * is -1 or not past the start, nothing is scanned.
     */
    private RainForecast forecastRainSlots() {
        RainForecast result = new RainForecast();
        ForecastWeather forecast = this.getLocation().weather.forecast;
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        long nowGmt = TimeUtils.getGmt();
        LocationInfo info = this.getHomeLocationInfo();
        float timeZone = info.getTimeZone();
        int firstInterval = forecast.findForecastPointIndexForGmt(nowGmt);
        // If no interval covers now, the scan starts from the first interval.
        if (firstInterval == -1) {
            firstInterval = 0;
        }

        int stopIndex = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(TimeUtils.timeAtHour(this.getCurrentTime(), 23.99F), timeZone));

        for (int i = firstInterval; i < stopIndex; ++i) {
            WeatherInterval interval = intervals.get(i);
            MomentWeather weather = interval.getWeather();
            int index = RainForecast.slotOf(weather);
            if (index != -1) {
                float probability = weather.sky.precipitation.probability;
                // A probability of 0.15 is skipped; 0.2 and NaN are kept.
                if (Float.isNaN(probability) || !(probability < 0.2F)) {
                    this.keepBetterWeather(result, index, weather);
                    this.keepBetterWeather(result, 0, weather);

                    LocationInfo homeInfo = this.getHomeLocationInfo();
                    // Interval start is GMT and is moved into home-local time so it falls into the
                    // right time-of-day slot; a later interval in the same slot overwrites the
                    // time.
                    long factTime = TimeUtils.gmtToLocal(interval.getStart(), homeInfo.getTimeZone());
                    int slotIndex = RainForecast.timeOfDaySlot(factTime);
                    result.times[slotIndex] = factTime;
                }
            }
        }

        return result;
    }

    /**
     * Result is in home-local time, not epoch time; scheduleNotificationCancel converts it.
     */
    private long getLocalNoon() {
        long todayStart = TimeUtils.dayStart(this.getCurrentTime());
        return todayStart + 12 * 3600000L;
    }

    private int getNotificationIcon(MomentWeather weather) {
        // Falls back to a generic drawable name when no weather icon fits; getIdentifier returns 0
        // if a name has no resource.
        int wicon = new WeatherIconPicker().pickForDayTime(weather, false);
        String name = wicon != -1 ? "weather_icons_color_large_" + TextBreaker.iconIdToString(wicon) : "ic_yowindow";
        Context context = this.context;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Home-local wall-clock time from LocationInfo, used for all hour-of-day decisions.
     */
    private final long getCurrentTime() {
        LocationInfo info = this.getHomeLocationInfo();
        return info.getTime();
    }

    private final LocationInfo getHomeLocationInfo() {
        return LocationInfoCollection.get(this.locationManager.resolveHomeId());
    }

    public Location getLocation() {
        // Initialization is ensured before the Location is built; the forecast listener is
        // attached once, only when the location is first created.
        Initializer.ensureInitialized();
        if (this.location == null) {
            Location location = new Location(this.locationManager, "rainNotification");
            location.select("#home");
            this.location = location;
            this.location.weather.forecast.onChange.add(this.forecastListener);
        }

        return this.location;
    }


    /**
     * Forced checks are always due. A time never recorded counts as not due, matching
     * startRainCheck's first-run handling. Otherwise the check is due when today's day index
     * differs from that of the last check, e.g. last check yesterday at 9:40 gives true and
     * earlier today gives false.
     */
    public boolean isCheckDueToday() {
        if (this.forceCheck) {
            return true;
        }
        GeneralOptions options = GeneralOptions.INSTANCE;
        long lastRainCheck = options.getLastRainCheckGmt();
        if (lastRainCheck == 0L) {
            return false;
        }
        long todayStart = TimeUtils.dayIndex(System.currentTimeMillis());
        long lastRainDay = TimeUtils.dayIndex(lastRainCheck);
        return todayStart != lastRainDay;
    }

    public boolean isForceCheck() {
        return this.forceCheck;
    }

    /**
     * Does nothing once stopped; the gates in startRainCheck decide the rest.
     */
    public void onAutomaticCheckAlarm() {
        Logger.info("RainNotificationController", "onAutomaticCheckAlarm:");
        this.ensureNotTv();
        if (this.started) {
            startRainCheck("auto");
        }
    }

    /**
     * Requires both the enabled option and started; the alarm is computed afresh on each call.
     */
    public void scheduleIfEnabled() {
        this.ensureNotTv();
        if (NotificationOptions.rainOptions.isEnabled() && started) {
            this.scheduleAutomaticCheck();
        }
    }

    public void setCheckRunning(boolean running) {
        this.checkRunning = running;
    }


    /**
     * started is set before the TV test, so on a TV build it is already true when the exception is
     * thrown.
     */
    public void start() {
        Logger.info("RainNotificationController", "start");
        this.started = true;
        if (BuildFlags.isTv) {
            throw new IllegalStateException();
        } else {
            BuildFlags.onTvChange.add(this.tvStatusListener);
            YoModel.options.onChange.add(this.optionsListener);
            LocationManager locMan = this.locationManager;
            // Captured before homeListener is added, so a later home change can tell whether a
            // home existed at start.
            this.homeId = locMan.getFixedHomeId();
            locMan.onChange.add(this.homeListener);
            this.updateControllerState();
        }
    }

    /**
     * With started false, updateControllerState takes the inactive branch and cancels the
     * notification, the alarm, pending work and the receiver.
     */
    public void stop() {
        Logger.info("RainNotificationController", "stop");
        this.started = false;
        BuildFlags.onTvChange.remove(this.tvStatusListener);
        YoModel.options.onChange.remove(this.optionsListener);
        LocationManager locMan = this.locationManager;
        locMan.onChange.remove(this.homeListener);
        this.updateControllerState();
    }

    /**
     * Debug path: checks the currently selected location right now, bypassing the day and silence
     * gates through forceCheck. It throws if the controller is not started and silently returns
     * when tests are disabled.
     */
    public void runTestCheck() {
        if (!this.started) {
            throw new Error("Controller NOT started");
        }
        if (!DebugFlags.allowTests) {
            return;
        }
        LocationManager locMan = this.locationManager;
        String locationId = locMan.getSelectedId();
        Location location = this.getLocation();
        location.select(locationId);
        this.forceCheck = true;
        WeatherUpdateWorker.cancelRainCheck(context);
        this.enqueueRainCheck(1000L, "test");
    }

    /**
     * Runs one rain check and records it whether or not rain is found, so the next alarm always
     * moves to the next morning.
     */
    public void checkForRain() {
        Logger.info("RainNotificationController", "checkForRain");
        long startTime = System.currentTimeMillis();
        RainForecast forecast = this.findRainForecast();
        Logger.debug("RainNotificationController", "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - startTime);
        if (this.forceCheck && forecast.error != null && forecast.error.getUserMessage() != null) {
            Toast.makeText(this.context, forecast.error.getUserMessage(), 1).show();
        }

        if (forecast != null && forecast.getExpected() != null) {
            this.showNotification(forecast);
            this.scheduleNotificationCancel();
            if (this.forceCheck) {
                Location selectHome = this.getLocation();
                selectHome.select("#home");
                // forceCheck stays set for 5 seconds after selecting home again, so forecast
                // events caused by that reselection are still ignored and cannot cancel the
                // notification just posted.
                this.handler.postDelayed(() -> {
                    this.clearForceCheck();
                }, 5000L);
            }

            this.finishRainCheck();
        } else {
            Logger.info("RainNotificationController", "checkForRain: no rain found");
            if (this.forceCheck) {
                this.getLocation().select("#home");
                // With no notification shown, forceCheck is cleared at once after returning to
                // home.
                this.clearForceCheck();
            }
            this.finishRainCheck();
        }
    }

    /**
     * Reacts to forecast updates. It can only remove an existing reminder when rain is no longer
     * found; it never posts one.
     */
    public void checkForecastChanged() {
        Logger.info("RainNotificationController", "checkForecastChanged");
        if (!this.hasHomeLocation()) {
            return;
        }
        Initializer.ensureInitialized();
        RainForecast forecast = this.findRainForecast();
        if (forecast != null && forecast.getExpected() == null) {
            Logger.info("RainNotificationController", "checkForecastChanged: no rain found");
            this.cancelNotification();
        }
    }

    // Checks are allowed only between 6:00 and 12:00 local time
    public boolean isSilenceHours() {
        // Forced or exempt checks are never silenced. Otherwise 5:59 (hour 5) and 12:00 (hour 12)
        // are silent, while 6:00 through 11:59 are allowed.
        if (!this.forceCheck && !this.silenceExempt) {
            long time = this.getCurrentTime();
            long hour = TimeUtils.getHours(time);
            if (hour < 6L || hour >= 12L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enqueues a weather update that runs only with a network connection, retries with exponential
     * backoff starting at 5 minutes, and is followed by NotificationWorker. Under the unique name
     * "rain_check" with KEEP, the new chain is dropped while unfinished work with that name still
     * exists.
     */
    public void enqueueRainCheck(long delayMs, String reason) {
        Logger.infoFormat("RainNotificationController", "enqueue: after %d sec", delayMs / 1000L);
        WorkManager workManager = WorkManager.getInstance(this.context);
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data updateDataArgs = new Data.Builder().putString("reason", reason).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class).setInitialDelay(delayMs, TimeUnit.MILLISECONDS).setConstraints(constraints).setInputData(updateDataArgs).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES).build();
        workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, request).then(new OneTimeWorkRequest.Builder(NotificationWorker.class).build()).enqueue();
    }
}
