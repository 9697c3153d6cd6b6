/*
 * Keeps an Android home-screen clock widget's RemoteViews in step with its model and pushes them
 * through AppWidgetManager. Widget type 6 takes the small-clock path and any other type the
 * big-clock path. On Android 12 and later, when sizes are reported, each path builds one layout
 * per size. doStart hooks moment-model, location, screen-on and alarms-provider events, each
 * ending in invalidate or updateWidget, and doDispose unhooks them, so it must run only after
 * doStart. Every rebuild first releases the view updaters of the last build, and handleIntent
 * routes target-3 clicks to them. Pending intents draw request codes from the shared
 * WidgetController.requestCounter.
 */
package app.widget.clock;

import app.host.startup.AppContext;
import app.host.startup.LocationEvent;

import widgets.WidgetSizeInfo;

import actions.ItemIntentFactory;

import actions.ItemIntentSource;

import util.Check;

import app.device.DeviceUtils;
import app.device.DimensionUtils;
import app.device.PendingIntentUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.SizeF;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.debug.IntentFactory;

import app.bridge.BuildFlags;

import time.TimeUtils;

import system.AppHolder;
import core.Logger;

import clockwidget.RemoteViewHelper;

import alarms.AlarmsProvider;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetEntry;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;

public class ClockWidgetController2 extends WidgetController {

    /**
     * Kept in a field so that the listener added in the constructor is the same instance that
     * doDispose removes; a fresh lambda would not match it.
     */
    private final AppContext.SettingsListener settingsListener = value -> onSettingsChanged(value);

    /**
     * Opened in doStart only to carry the alarms content observer; doDispose unregisters the
     * observer, closes the cursor and nulls it.
     */
    private Cursor alarmsCursor;

    /**
     * Registered in doStart and unregistered in doDispose; each screen-on broadcast invalidates
     * the widget so it is redrawn.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                invalidate();
            }
        }
    };
    /**
     * Holds every builder or controller made by the last build, cast to RemoteViewUpdater when
     * released or given a click intent; releaseViewUpdaters empties it before each rebuild, so
     * only the current layouts receive intents.
     */
    private List remoteViewUpdaters = new ArrayList();
    private ContentObserver alarmsObserver;
    private final RemoteViewHelper remoteViewBuilder;

    /**
     * Type 6 picks the small-clock log tag, and the same test picks the builder, provider and
     * configuration activity elsewhere. The settings listener is added here rather than in
     * doStart, but doDispose still removes it.
     */
    public ClockWidgetController2(Context context, WidgetEntry entry) {
        super(context, entry, entry.type == 6 ? "SmallClockWidgetController" : "BigClockWidgetController");
        if (BuildFlags.debug) {
            Logger.d(getLogTag(), this.toString());
        }
        remoteViewBuilder = new RemoteViewHelper(this.context);
        Bundle bundle = getOptions();
        updateWidgetSize(bundle);
        AppContext.getInstance().addSettingsListener(settingsListener);
    }

    /**
     * A precise click opens the main activity directly with action "open". Otherwise the intent is
     * a broadcast carrying target id 3 and the item id, which handleIntent hands to the view
     * updaters.
     */
    private Intent createClickIntent(boolean preciseClick, int itemId) {
        Intent intent;
        if (preciseClick) {
            intent = IntentFactory.createMainIntent(context);
            intent.setAction("open");
        } else {
            intent = new Intent(getContext(), ClockWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_target_id", 3);
            intent.putExtra("extra_item_id", itemId);
        }
        return intent;
    }

    /**
     * The pending-intent kind must match what createClickIntent built for the same flag: an
     * activity intent for a precise click, a broadcast otherwise. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing pending intent that has the same request code.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean preciseClick, int id) {
        if (preciseClick) {
            return PendingIntentUtils.getActivityPendingIntent(getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntentUtils.getBroadcastPendingIntent(getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createConfigurePendingIntent() {
        return createConfigureIntentPendingIntent();
    }

    private PendingIntent createUpdatePendingIntent() {
        return createRefreshPendingIntent();
    }

    private void onLayoutChanged(Object data) {
        updateWidget();
    }

    private PendingIntent createSizedConfigurePendingIntent() {
        return createConfigureIntentPendingIntent();
    }

    private PendingIntent createSizedUpdatePendingIntent() {
        return createRefreshPendingIntent();
    }

    private void onAlarmsChanged(Object data) {
        updateWidget();
    }

    private PendingIntent createAlarmConfigurePendingIntent() {
        return createConfigureIntentPendingIntent();
    }

    /**
     * Each call takes a new request code. If two items shared a code, Android would treat their
     * otherwise equal intents as one PendingIntent, and FLAG_UPDATE_CURRENT would leave every item
     * carrying the extras of the last one built.
     */
    private PendingIntent createMomentIntent(int id, boolean showAccurateClock, LocationInfo info, long time) {
        Intent intent = createClickIntent(showAccurateClock, id);
        putMomentExtras(intent, time);

        return createPendingIntent(intent, showAccurateClock, ++WidgetController.requestCounter);
    }

    /**
     * The item id is passed on, so the updater that handles the click can tell which item was
     * clicked.
     */
    private PendingIntent createLocationIntent(int id, boolean setTime, LocationInfo info, long time) {
        Intent intent = createClickIntent(setTime, id);
        putLocationExtras(intent, info, time);
        return createPendingIntent(intent, setTime, ++WidgetController.requestCounter);
    }

    /** A tap on the refresh button: the widget's provider loads the weather again. */
    private PendingIntent createRefreshPendingIntent() {
        // Type 6 sends the refresh to the small-clock provider and every other type to the big
        // one.
        Class<?> provider = widgetModel.getWidgetEntry().type == 6 ? ClockSmallWidgetProvider.class : ClockWidgetProvider.class;
        Intent intent = new Intent(context, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Both the id array and the single id are set; AppWidgetProvider reads the array form for
        // ACTION_APPWIDGET_UPDATE.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{getWidgetId()});
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
        intent.putExtra(WidgetController.EXTRA_REFRESH, true);
        return PendingIntentUtils.getBroadcastPendingIntent(context, ++WidgetController.requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createAlarmUpdatePendingIntent() {
        return createRefreshPendingIntent();
    }

    private void onMomentModelChange(Event e) {
        if (Logger.enabled) {
            Logger.d(getLogTag(), "onMomentModelChange()");
        }
        invalidate();
    }

    /**
     * Matches when the event's location id equals either the widget location's id or its resolved
     * id. Only on a match is the event's moment copied into the widget's moment model, which is
     * then fully invalidated and applied. The widget is invalidated in every case.
     */
    private void onLocationChanged(Event e) {
        LocationEvent event = (LocationEvent)e;
        if (Check.matches(this.widgetModel.getLocation().getId(), event.locationId) || Check.matches(this.widgetModel.getLocation().getResolvedId(), event.locationId)) {
            MomentModel momentModel = this.widgetModel.getMomentModel();
            momentModel.getMoment().copyFrom(event.moment);
            momentModel.invalidateAll();

            momentModel.apply();
        }

        invalidate();
    }

    /**
     * A settings change can affect sizing, so the size options are read again before redrawing.
     */
    private void onSettingsChanged(boolean value) {
        Bundle bundle = getOptions();
        updateWidgetSize(bundle);
        invalidate();
    }

    /**
     * The moment click carries the widget id, the widget's location id and the time formatted as a
     * date.
     */
    private void putMomentExtras(Intent intent, long time) {
        intent.putExtra("appWidgetId", widgetModel.getWidgetEntry().widgetId);
        intent.putExtra("locationId", this.widgetModel.getLocation().getId());
        String date = TimeUtils.formatDate(time);
        intent.putExtra("date", date);
    }

    /**
     * A non-null getSizeInfo() takes precedence over the options bundle. The current orientation
     * picks portrait or landscape dimensions, so a landscape device uses landscapeWidth and
     * landscapeHeight. They are converted to pixels and logged.
     */
    private void updateWidgetSize(Bundle bundle) {
        WidgetSizeInfo info = new WidgetSizeInfo(bundle);
        if (getSizeInfo() != null) {
            info = getSizeInfo();
        }

        boolean isPortrait = (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int width = DimensionUtils.toPx(this.context, isPortrait ? info.portraitWidth : info.landscapeWidth);
        int height = DimensionUtils.toPx(this.context, isPortrait ? info.portraitHeight : info.landscapeHeight);
        Logger.logFormat(getLogTag(), "updateWidgetSize: width=%d, height=%d", width, height);
    }

    /**
     * Runs on every built RemoteViews, including each one in a per-size map, because each carries
     * its own click handlers. The root gets the generic click intent and the time opens the system
     * alarm list; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from outside an
     * activity.
     */
    private RemoteViews bindClickIntents(RemoteViews rv) {
        PendingIntent pendingIntent;
        pendingIntent = createClickIntent();
        rv.setOnClickPendingIntent(R.id.root, pendingIntent);
        Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntentUtils.getActivityPendingIntent(context, 0, alarmIntent, 0);
        rv.setOnClickPendingIntent(R.id.time, pendingIntent);

        Intent dateIntent = new Intent(Intent.ACTION_VIEW);
        dateIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));

        // The date handler is set only when some activity can resolve the intent, so no tap is
        // bound to an activity that cannot be launched.
        if (DeviceUtils.canResolveIntent(context, dateIntent)) {
            pendingIntent = PendingIntentUtils.getActivityPendingIntent(context, 0, dateIntent, 0);
            rv.setOnClickPendingIntent(R.id.date, pendingIntent);
        }
        return rv;
    }

    /**
     * Type 6 opens the small-clock configuration activity and every other type the big one; each
     * call takes a fresh request code.
     */
    private PendingIntent createConfigureIntentPendingIntent() {
        int requestCode = ++WidgetController.requestCounter;
        int type = this.widgetModel.getWidgetEntry().type;
        Class configurationActivityClass = (type == 6) ? ClockSmallWidgetConfigurationActivity.class : ClockWidgetConfigurationActivity.class;
        Intent intent = createIntent(configurationActivityClass);
        return PendingIntentUtils.getActivityPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Releases the previous updaters before making new ones. Each reported size is rounded before
     * conversion, so 180.4 by 110.6 dp becomes 180 by 111 dp and then pixels. Only the
     * single-layout path attaches and starts its controller and listens to its updateSignal; the
     * per-size controllers are built once.
     */
    private RemoteViews buildBigRemoteViews() {
        releaseViewUpdaters();
        Bundle bundle = getOptions();
        WidgetSizeInfo info = new WidgetSizeInfo(bundle);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int width = DimensionUtils.toPx(this.context, isPortrait ? info.portraitWidth : info.landscapeWidth);
        int height = DimensionUtils.toPx(this.context, isPortrait ? info.portraitHeight : info.landscapeHeight);
        List<SizeF> sizeList = info.getSizes();
        // Android 12+ takes one layout per reported widget size
        if (sizeList != null && !sizeList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> viewMap = new HashMap<>();
            for (SizeF size : sizeList) {
                ClockWidgetController builder = new ClockWidgetController(this.widgetModel);
                builder.setWidgetInfos(getConfig());
                builder.setAvailableWidth(DimensionUtils.toPx(this.context, Math.round(size.getWidth())));
                builder.setWidgetSize(DimensionUtils.toPx(this.context, Math.round(size.getHeight())));
                builder.setInteractive(isInteractive());
                builder.setConfigurationIntent(() -> createSizedConfigurePendingIntent());
                builder.setRefreshIntent(() -> createSizedUpdatePendingIntent());
                remoteViewUpdaters.add(builder);
                RemoteViews rv = builder.buildViews();
                rv = bindClickIntents(rv);
                viewMap.put(size, rv);
            }
            return new RemoteViews(viewMap);
        }

        ClockWidgetController controller = new ClockWidgetController(this.widgetModel);
        controller.setWidgetInfos(getConfig());
        controller.setAvailableWidth(width);
        controller.setWidgetSize(height);
        controller.setInteractive(isInteractive());
        controller.setConfigurationIntent(() -> this.createConfigurePendingIntent());
        controller.setRefreshIntent(() -> this.createUpdatePendingIntent());

        // A layout change signalled by the controller goes through onLayoutChanged to
        // updateWidget. That rebuilds everything, which releases this controller and creates a new
        // one.
        controller.attachController(this);
        controller.updateSignal.add((data) -> this.onLayoutChanged(data));
        controller.start();

        remoteViewUpdaters.add(controller);
        RemoteViews rv = controller.buildViews();

        return bindClickIntents(rv);
    }

    /**
     * Works like the big-clock path, but uses SmallClockViewBuilder. In the per-size branch, the
     * third setSize argument marks a size as portrait when its height exceeds its width, so 110 by
     * 180 dp gives true. The fallback branch instead takes the flag from the device orientation.
     */
    private RemoteViews buildSizedRemoteViews() {
        releaseViewUpdaters();
        Bundle bundle = getOptions();
        WidgetSizeInfo info = new WidgetSizeInfo(bundle);

        List<SizeF> sizeList = info.getSizes();
        // Android 12+ takes one layout per reported widget size
        if (sizeList != null && !sizeList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> viewMap = new HashMap<>();
            for (int i = 0; i < sizeList.size(); i++) {
                SizeF size = sizeList.get(i);
                SmallClockViewBuilder builder = createRemoteViewBuilder();
                builder.setSize(DimensionUtils.toPx(this.context, Math.round(size.getWidth())), DimensionUtils.toPx(this.context, Math.round(size.getHeight())), size.getHeight() > size.getWidth());
                remoteViewUpdaters.add(builder);
                RemoteViews rv = builder.buildViews();
                rv = bindClickIntents(rv);
                viewMap.put(size, rv);
            }
            if (BuildFlags.logViews) {
                Logger.d(getLogTag(), "view count %d", viewMap.size());
            }
            return new RemoteViews(viewMap);
        } else {
            SmallClockViewBuilder builder = createRemoteViewBuilder();
            boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
           
            int width = DimensionUtils.toPx(this.context, isPortrait ? info.portraitWidth : info.landscapeWidth);
            int height = DimensionUtils.toPx(this.context, isPortrait ? info.portraitHeight : info.landscapeHeight);
            builder.setSize(width, height, isPortrait);
            // Only this single-layout builder is attached and started, and its updateSignal
            // triggers a full rebuild through onAlarmsChanged.
            builder.attachController(this);
            builder.start();
            builder.updateSignal.add(data -> this.onAlarmsChanged(data));
            remoteViewUpdaters.add(builder);
            RemoteViews rv = builder.buildViews();

            return bindClickIntents(rv);
        }
    }

    /**
     * Wires the builder's intent slots: the item intent factory yields moment clicks carrying a
     * date, and the item intent source yields location clicks carrying either the live flag or a
     * time.
     */
    private SmallClockViewBuilder createRemoteViewBuilder() {
        SmallClockViewBuilder builder = new SmallClockViewBuilder(this.widgetModel.getMomentModel());
        builder.setWidgetInfos(getConfig());
        // The configuration slot gets the configuration intent and the refresh slot gets the
        // refresh intent.
        builder.getIntents().setConfigurationIntent(() -> createAlarmConfigurePendingIntent());
        builder.getIntents().setRefreshIntent(() -> createAlarmUpdatePendingIntent());

        ItemIntentFactory itemIntentFactory = (int id, boolean setTime, LocationInfo info, long time) -> {
            return createMomentIntent(id, setTime, info, time);
        };
        ItemIntentSource itemIntentSource = (int id, boolean setTime, LocationInfo info, long time) -> {
            return createLocationIntent(id, setTime, info, time);
        };
        builder.setItemIntentFactory(itemIntentFactory);
        builder.setItemIntentSource(itemIntentSource);
        builder.setWidgetInfos(getConfig());
        builder.setInteractive(isInteractive());
        builder.setWide(isActive());
        return builder;
    }

    /**
     * Releases every updater from the last build, then clears the list; it runs before each
     * rebuild and on dispose.
     */
    private void releaseViewUpdaters() {
        for (RemoteViewUpdater updater : (List<RemoteViewUpdater>) this.remoteViewUpdaters) {
            updater.release();
        }
        remoteViewUpdaters.clear();
    }

    /**
     * A resize or options change recomputes the size from the new bundle and redraws.
     */
    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        updateWidgetSize(bundle);
        int type = this.widgetModel.getWidgetEntry().type;
        invalidate();
    }

    protected void putLocationExtras(Intent intent, LocationInfo info, long time) {
        String locationId = info.getId();
        intent.putExtra("locationId", this.widgetModel.getLocation().getId());
        // A time of 0 means live: the click sends "live" as true instead of a formatted time.
        if (time == 0) {
            intent.putExtra("live", true);
        } else {
            intent.putExtra("time", TimeUtils.formatTime(time));
        }
        intent.putExtra("appWidgetId", widgetModel.getWidgetEntry().widgetId);
    }

    /**
     * Does nothing without a model or while inactive. Target-3 intents are offered to the updaters
     * in list order until one returns true, and the method returns whether or not any did. Any
     * other intent needs a locationId extra before onLocationSelected runs.
     */
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (this.widgetModel == null) {
            return;
        }
        if (!isActive()) {
            return;
        }

        // target 3: the intent is for one of the view updaters, the first one that handles it wins
        int targetId = intent.getIntExtra("extra_target_id", -1);
        if (targetId == 3) {
            for (RemoteViewUpdater updater : (List<RemoteViewUpdater>) this.remoteViewUpdaters) {
                boolean done = updater.handleIntent(intent);
                if (done) {
                    break;
                }
            }
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle.getString("locationId") == null) {
            return;
        }

        onLocationSelected();
    }

    @Override
    protected RemoteViews buildRemoteViews() {
        int typeId = this.widgetModel.getWidgetEntry().type;
        // Type 6 is the small clock; every other type gets the big layout.
        if (typeId == 6) {
            return this.buildSizedRemoteViews();
        }
        return this.buildBigRemoteViews();
    }

    /**
     * Undoes doStart step for step. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so this must not run without a prior doStart.
     */
    @Override
    protected void doDispose() {
        this.context.unregisterReceiver(this.screenOnReceiver);
        this.widgetModel.getMomentModel().getOnChange().remove(this.momentModelListener);
        AppContext.getInstance().getLocationController().onThemeChange.remove(this.locationListener);
        AppContext.getInstance().removeSettingsListener(this.settingsListener);
        releaseViewUpdaters();

        if (this.alarmsCursor != null) {
            this.alarmsCursor.unregisterContentObserver(this.alarmsObserver);
            this.alarmsCursor.close();
            this.alarmsCursor = null;
        }
        this.alarmsObserver = null;
    }

    /**
     * Redraws first, then subscribes to moment, location, screen-on and alarms events. The
     * screen-on receiver is registered with RECEIVER_EXPORTED, since that broadcast comes from the
     * system.
     */
    @Override
    protected void doStart() {
        invalidate();

        widgetModel.getMomentModel().getOnChange().add(momentModelListener);
        AppContext.getInstance().getLocationController().onThemeChange.add(locationListener);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ContextCompat.registerReceiver(getContext(), this.screenOnReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        Uri uri = AlarmsProvider.Alarms.CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();

        // The query may return null; the observer is then created but never registered, so alarm
        // changes do not trigger updates.
        alarmsCursor = contentResolver.query(uri, null, null, null, null);
        // Alarm changes are delivered on the handler from AppHolder, and each one rebuilds and
        // pushes the views right away.
        alarmsObserver = new ContentObserver(AppHolder.get().getHandler()) {
            @Override
            public void onChange(boolean selfUpdate, Uri uri) {
                Logger.i(getLogTag(), "onAlarmsUpdated");
                updateWidget();
            }
        };
        if (alarmsCursor != null) {
            alarmsCursor.registerContentObserver(this.alarmsObserver);
        }
    }

    /**
     * Builds and pushes the views synchronously; a null build result leaves the widget's current
     * views in place.
     */
    @Override
    protected void updateWidget() {
        if (Logger.enabled) Logger.d(getLogTag(), "doUpdateRemoteViews(), id=" + getWidgetId());

        RemoteViews rv = this.buildRemoteViews();
        if (rv == null) {
            return;
        }
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), rv);
    }

    /**
     * Both listeners are kept in fields so the same instances can be removed in doDispose. Field
     * initializers run before the constructor body, so they are set even though they are declared
     * last.
     */
    private EventListener momentModelListener = e -> onMomentModelChange((Event) e);
    private EventListener locationListener = e -> onLocationChanged((Event) e);
}
