/*
 * Builds the single process-wide host context at application start, then drives the loading of the
 * model. The constructor sets global flags, service hooks, storage, analytics, crash reporting and
 * a screen on/off receiver. startLoading creates and starts one ModelLoadTask. When that task
 * finishes, onLoadFinished wires remote config, options, weather, location, ads, widgets,
 * notifications and background work into the loaded model. State is shared through the static
 * instance from getInstance and through static fields of other classes. The calls run in this
 * order: the constructor, then startLoading on the main thread, with setModel called before the
 * load finishes; model-bound getters and listeners work only after that.
 */
package app.host.startup;

import kotlin.Unit;

import ads.AdvertisingHolder;
import ads.InterstitialAdOwner;
import ads.InterstitialAdOwner2;
import ads.RewardedVideoOwner;

import advertising.AdvertisingProvider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.billing.SubscriptionManager;

import app.bridge.Analytics;
import app.bridge.AnalyticsTracker;
import app.bridge.BuildFlags;
import app.bridge.Callback2;
import app.bridge.Diagnostics;
import app.bridge.Dispatcher;
import app.bridge.ErrorReporter;

import settings.AppSettings;

import clock.ClockConfig;
import clock.ClockFlags;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import app.log2.CommentLog;

import debugtools.DebugTools;

import deskclock.ClockProvider;

import app.device.ConfigUtils;
import app.device.DeviceUtils;

import rs.lib.mp.event.Signal;

import files.FallbackStore;

import app.ads2.AdTaskHost;

import app.landscape2.LandscapeStorage;

import links.LinkResult;

import app.task.GeoLocationMonitor2;

import app.units.Localizer;

import model.HostModel;
import model.ModelLoadTask;

import nativelib.NativeSupport;

import app.config.RenderFlag;

import notification.Notifier;

import app.billing.BillingModel;
import options.HostOptions;
import notification.NotificationOptions;

import prefs.SettingsController;

import app.rain.RainNotificationController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskBase;
import rs.lib.mp.task.TaskEvent;

import ui.BaseFragment;
import screen.BaseScreenActivity;

import app.services.DynamicLinks;
import app.services.Services;
import app.services.SignInClientAccess;
import app.services.StorageState;

import app.signin.SignInService;

import app.log.SkyLog;

import storage.PrimaryStore;

import system.AppHolder;
import core.AsyncAccess;
import core.Logger;
import system.RemoteConfigLogger;
import system.SystemFlags;

import app.notification.leap.TemperatureLeapNotificationController;

import timer.DelayTimer;
import time.TimeUtils;

import app.debug.MainFragment;
import app.debug.ShareController;

import setup.Initializer;
import util.TextBreaker;

import app.model.AppWindow;

import widget.WidgetManager;

import widgethost.WidgetControllerRegistry;
import widgets.WidgetHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import locations.LocationController;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;
import yo.host.HostApplication;
import app.forecast2.OngoingNotificationController;
import yo.host.service.OngoingNotificationService;
import yo.host.service.OngoingNotificationServiceController;
import yo.host.work.WeatherJobController;
import yo.host.worker.RuConfigDownloadWorker;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.Version;
import yo.lib.mp.model.YoAdvertising;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoRemoteConfig;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;
import yo.wallpaper.WallpaperController;

/**
 * The constructor stores itself in the static instance, so getInstance throws until start3 has
 * built the context.
 */
public class AppContext {
    private final HostApplication application;
    public AnalyticsTracker analytics;
    public app.bridge.Logger crashReporter;
    public Exception initError;
    /**
     * Last known Configuration orientation; onConfigurationChanged notifies orientation listeners
     * only when a new value differs from this one.
     */
    private int orientation;
    /**
     * Holds the uiMode read at start and is replaced only when night mode changes; it stays 0 if
     * the resources or the configuration were null.
     */
    private int uiMode;
    private LocaleManager hostStatus;
    private SubscriptionManager adsManager;
    private ActivityLifecycleTracker activityCallbacks;
    private OngoingNotificationController foregroundService;
    private RecentCategoryRepository bootstrap;
    private WeatherJobController hostWork;
    DelayTimer timeService;
    private HostModel model;
    private ModelLoadTask loadTask;
    private RainNotificationController weatherUpdater;
    private TemperatureLeapNotificationController temperatureChecker;
    private DataLoader dataLoader;
    private WeatherLoadHandler syncManager;
    /**
     * The location service id now in use; locationListener compares against it so the location
     * service is rebuilt only when the id really changes.
     */
    private String locationServiceId;
    private WidgetManager licenseChecker;
    private EventListener locationListener = (Object event) -> {
        // Runs on every options change; below Android 12 (S) the ongoing notification is refreshed
        // each time, whatever else changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            foregroundService.update();
        }
        // A debug override wins, else the store decides the default id.
        String locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
        if (locationServiceId == null) locationServiceId = AppContext.defaultLocationServiceId();
        // Objects.equals handles a null current id; an unchanged id ends the handler here.
        if (java.util.Objects.equals(this.locationServiceId, locationServiceId)) return;
        this.locationServiceId = locationServiceId;
        AppContext.getInstance().getModel().getLocationManager().getGeoLocationMonitor().setLocationService(this.factory.createPlatformServices(AppContext.this.application, this.locationServiceId));
    };
    private SettingsController settings;
    private Notifier notifier;
    private WidgetHost widgetManager;
    private final LocationController locationController = new LocationController();
    /**
     * Copy-on-write, so a listener may add or remove listeners while the main-thread loop iterates
     * over a snapshot.
     */
    private final List<SettingsListener> settingsListeners = new CopyOnWriteArrayList<>();
    /** Tells the settings listeners on the main thread, where the widgets draw, of an options or units change. */
    private EventListener settingsChangeListener = (Object event) -> {
        AppHolder.get().getThread().post(() -> {
            for (SettingsListener listener : this.settingsListeners) listener.onSettingsChanged(true);
        });
    };

    /**
     * Picks one of two fused-location ids by the store: one store value gets its own id and every
     * other store gets the other.
     */
    public static String defaultLocationServiceId() {
        return YoModel.store.equals(Store.HUAWEI) ? "huawei_fused" : "google_fused";
    }

    /**
     * Throws before start3 has run; code called from inside the constructor can use it only
     * because the constructor assigns instance first.
     */
    public static AppContext getInstance() {
        if (AppContext.instance == null) {
            throw (new IllegalStateException("ourInstance is null"));
        }
        return AppContext.instance;
    }

    /**
     * Tasks added here join workWatcher, which checkWorkFinished inspects; the listeners are
     * registered in onLoadFinished after workWatcher is created, so it is never null when they
     * run.
     */
    private EventListener taskAddListener = (Object event) -> {
        Task2 work = ((TaskEvent) event).getTask();
        this.workWatcher.add(work);
    };

    /**
     * Besides tracking the options save task, it hands workFinishedListener to the task's finish
     * signal, which addOnce removes after one call.
     */
    private EventListener taskFinishListener = (Object event) -> {
        Task2 work = ((TaskEvent) event).getTask();
        this.workWatcher.add(work);
        work.onFinishSignal.addOnce(this.workFinishedListener);
    };

    private EventListener taskStartListener = (Object event) -> {
        Task2 work = ((TaskEvent) event).getTask();
        this.workWatcher.add(work);
    };

    private EventListener workFinishedListener = new WorkFinishedListener(this);

    private EventListener remoteConfigListener = (Object event) -> {
        this.onRemoteConfigChanged(event);
    };

    /**
     * Listens on the logger's signal and ignores every event.
     */
    private EventListener modelMadeListener = (Object event) -> ignoreEvent((Event) event);

    public static long startTime;

    /**
     * isBusy reports whether the model load task is still running. post hands the callback to
     * startLoading, which runs it immediately or once loading completes.
     */
    public Dispatcher workChecker = new Dispatcher() {
        @Override
        public boolean isBusy() {
            return !AppContext.getInstance().isStartupFinished();
        }

        @Override
        public void post(Callback2 callback) {
            AppContext.getInstance().startLoading(callback);
        }
    };

    public Signal pageTaskCache = new Signal();
    /**
     * Fired when the number of started activities rises from 0 to 1 or falls back to 0.
     */
    public Signal historyCache = new Signal();
    /**
     * These two fire from screenReceiver only when the stored screen state really changes.
     */
    public Signal screenOnCallbacks = new Signal();
    public Signal screenOffCallbacks = new Signal();
    /**
     * Fired by onConfigurationChanged when night mode flips.
     */
    public Signal workFinishedCallbacks = new Signal();
    /** Heard by the ongoing notification: a background weather load, a download delay, a weather change. */
    public Signal onBackgroundLoad = new Signal();
    public Signal onDownloadDelay = new Signal();
    public Signal onWeatherChange = new Signal();
    /** Fired when the app's live wallpaper is set or removed. */
    public Signal onWallpaperSwitch = new Signal();
    /** Set while an update of the ongoing notification waits for its broadcast. */
    public boolean updatePending = false;

    /**
     * Makes the platform services used below: analytics, crash reporting, maps, the remote-config
     * logger, sign-in helpers and location services.
     */
    public ServiceFactory factory = new ServiceFactory();
    /**
     * Supplies the billing provider that the subscription manager is built on.
     */
    public WeatherServiceFactory pathProvider = new WeatherServiceFactory();

    /**
     * Creates the advertising object stored in AdvertisingHolder.
     */
    public AdvertisingProvider userSettings = new AdvertisingProvider();

    private static AppContext instance;

    /**
     * A watcher task created in onLoadFinished; options saves, weather cache saves and location
     * write transactions are added so checkWorkFinished can wait on them.
     */
    private TaskBase workWatcher;

    /**
     * Mirrors whether the screen is on; seeded in the constructor before the receiver is
     * registered.
     */
    private boolean screenOn;
    /**
     * Started minus stopped activities; 0 means none is visible.
     */
    private int activeActivityCount = 0;
    private boolean paused = false;
    private long lastSaveTime = 0;
    StateUpdater stateUpdater;

    private BroadcastReceiver screenReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The real screen state is read again and callbacks fire only when it differs from the
            // stored one, so repeated ON broadcasts do not fire twice.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean screenOn = DeviceUtils.isScreenOn(AppContext.this.getContext());
                if (AppContext.this.screenOn != screenOn) {
                    AppContext.this.screenOn = screenOn;
                    if (screenOn) {
                        AppContext.this.screenOnCallbacks.fire();
                    } else {
                        AppContext.this.screenOffCallbacks.fire();
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // OFF fires only if the stored state was on, so a second OFF broadcast is ignored.
                if (screenOn) {
                    AppContext.this.screenOn = false;
                    AppContext.this.screenOffCallbacks.fire();
                }
            }
        }
    };

    /**
     * Raw set of OrientationListener; adding the same listener twice keeps it once.
     */
    private Set orientationListeners = new HashSet();

    /**
     * When true, the constructor is traced to a file; traceLoadEnabled does the same for
     * onLoadFinished. Both start false.
     */
    private boolean traceStartupEnabled = false;
    private boolean traceLoadEnabled = false;
    public boolean testMode = false;

    /**
     * Entry point from the application; the new object is reachable afterwards only through
     * getInstance.
     */
    public static void start3(HostApplication application) {
        new AppContext(application);
    }

    /** The context lives as long as the process: it is never disposed. */
    public boolean isDisposed() {
        return false;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private AppContext(HostApplication application) {
        // instance is set before anything else, so getInstance works for any code the rest of the
        // constructor calls.
        instance = this;
        this.application = application;

        BuildFlags.test = false;

        // Analytics and crash reporting come first, so every later step can report errors through
        // them.
        this.analytics = this.factory.createAnalytics();
        Analytics.setTracker(this.analytics);

        this.crashReporter = this.factory.createCrashlytics();
        ErrorReporter.setReporter(this.crashReporter);

        AppHolder.initialize(application);
        // The workers hand their futures' listeners to the main thread through this executor.
        yo.host.worker.MainThreadExecutor.Companion.init(new android.os.Handler(android.os.Looper.getMainLooper()));

        // The release defaults must come before the flags below that read Version.RELEASE and
        // YoModel.store.
        setReleaseDefaults();

        AppContext.startTime = System.currentTimeMillis();
        if (this.traceStartupEnabled) Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);

        RuConfigDownloadWorker.Companion.downloadIfDue();

        // If the NaN check fails, initError keeps the exception and all remaining setup is
        // skipped, though instance is already set.
        this.initError = this.runNaNCheck();
        if (this.initError != null) return;

        // Falls back to 1, portrait in Configuration, when resources or configuration are missing;
        // each missing piece is reported, not thrown.
        int orientation = 1;
        Resources resources = application.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                orientation = configuration.orientation;
                uiMode = resources.getConfiguration().uiMode;
            } else {
                ErrorReporter.report(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
            }
        } else {
            ErrorReporter.report(new IllegalStateException("myApplication.getResources() is null"));
        }

        this.orientation = orientation;
        // A television (a leanback device) runs the TV screens.
        core.DeviceProfile.setTvProfile((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);

        // Derived from what setReleaseDefaults wrote: with RELEASE true, debug is false, and beta
        // holds only for the BETA store or a non-release build.
        BuildFlags.debug = !Version.RELEASE;
        BuildFlags.beta = YoModel.store == Store.BETA || !Version.RELEASE;
        MainFragment.debugLogging = true;
        BaseScreenActivity.logEnabled = !BuildFlags.test;
        BaseFragment.logEnabled = !BuildFlags.test;
        AppWindow.logEnabled = BuildFlags.test;
        ClockFlags.enabled = true;
        WallpaperController.enabled = true;
        SkyLog.enabled = true;
        if (BuildFlags.debug) {
            this.configureDebugBuild();
        }

        if (BuildFlags.beta) {
            Diagnostics.enabled = true;
        }

        // Sign-in and link resolution are installed as callbacks that look up the factory and
        // ShareController on each call, not at install time.
        Services.signInClientAccess = new SignInClientAccess() {
            @Override
            public SignInService getSignInService(Activity activity) {
                return AppContext.getInstance().factory.createActivityHelper(activity);
            }
        };

        Services.dynamicLinks = new DynamicLinks() {
            @Override
            public LinkResult getLink(String url) {
                return ShareController.instance.resolveLink(url);
            }
        };

        Services.fileProviderAuthority = "yo.free.fileprovider";
        if (BuildFlags.beta) {
            Logger.logFormatted("Host", "init: using scoped storage %b", StorageState.isEnabled());
        }

        Services.landscapeStorage = new LandscapeStorage();
        int sdkInt = Build.VERSION.SDK_INT;
        // Scoped storage is switched on from API level 29 upward.
        StorageState.setEnabled(sdkInt >= 29);
        StorageState.primaryStore = new PrimaryStore(application);
        StorageState.fallbackStore = new FallbackStore(application);
        StorageState.storageAccess = Services.landscapeStorage;

        CommentLog.INSTANCE.setEnabled(BuildFlags.debug || BuildFlags.test);
        if (BuildFlags.beta) {
            this.enableOngoingNotification();
        }

        OngoingNotificationService.enabled = true;
        Logger.getLogSignal().add(this.modelMadeListener);
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
        this.hostStatus = new LocaleManager();

        // adsManager exists only in the free edition; later uses check isFree or null first.
        if (YoModel.isFree()) {
            this.adsManager = new SubscriptionManager(this.pathProvider.createProvider("yo.app.free"));
        }

        YoModel.options = new HostOptions();
        YoModel.options.loadTask = new SuccessiveOptionsLoadTask(YoModel.options);
        AdvertisingHolder.advertising = this.userSettings.createAdvertising();
        // Memory figures are bytes divided by 1048576 (2^20); a maxMemory of 268435456 bytes logs
        // as 256MB.
        String buildInfo = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL
                + ", Android: " + sdkInt + ", total memory: " + (Runtime.getRuntime().maxMemory() / (long)1048576)
                + "MB, memory consumed: " + (Runtime.getRuntime().totalMemory() / (long)1048576) + "MB" + ", flavor: " +
                "freePlay";
        if (!BuildFlags.test) {
            Logger.log(buildInfo + (", arch: " + System.getProperty("os.arch")));
        }

        Services.mapFactory = this.factory.createMapFactory();
        RemoteConfigLogger logger = this.factory.createLogger();
        YoModel.remoteConfig = new YoRemoteConfig(logger);
        this.activityCallbacks = new ActivityLifecycleTracker();
        // Registered on the application so the tracker sees the lifecycle of every activity.
        application.registerActivityLifecycleCallbacks(this.activityCallbacks);
        this.foregroundService = new OngoingNotificationServiceController();
        Services.ongoingNotificationController = this.foregroundService;
        this.bootstrap = new RecentCategoryRepository();
        this.bootstrap.load();
        // Read before the receiver is registered, so the first broadcast is compared against a
        // real value.
        this.screenOn = DeviceUtils.isScreenOn(application.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ContextCompat.registerReceiver(application.getApplicationContext(),
                this.screenReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED);


        AlarmService.debug = BuildFlags.debug;
        AlarmStateManager.debug = BuildFlags.debug;
        // Alarm library events are routed into analytics through logEvent.
        AlarmStateManager.eventLogger = AppContext::logEvent;
        ClockConfig.setMainActivityClass(MainActivity.class);
        ClockProvider.setAuthority("yo.free.deskclock.provider");
        if (this.traceStartupEnabled) {
            Debug.stopMethodTracing();
        }

        // A missing resource is kept in AppHolder.tag; onLoadFinished then swallows a load error,
        // and onIdleWork skips starting background work.
        String missingResourceName = this.findMissingResource();
        if (missingResourceName != null) {
            AppHolder.tag = missingResourceName;
            Logger.logWithTag("Host", "init: failedToLoadResources!");
        }

        Picasso picasso = new Picasso.Builder(application).build();
        // Picasso accepts its singleton only once per process; setting it again throws.
        Picasso.setSingletonInstance(picasso);
        Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - AppContext.startTime));
        // Sets the subscription billing model as soon as the manager exists; onLoadFinished sets
        // it again under the same condition.
        if (YoModel.isFree() && this.adsManager != null) {
            YoModel.INSTANCE.getLicenseManager().billingModel = BillingModel.SUBSCRIPTION;
        }
    }

    private void enableOngoingNotification() {
        OngoingNotificationService.enabled = true;
    }

    private void configureDebugBuild() {
        // Runs only for debug builds; it turns off checks, tracing and stack traces but keeps
        // debug logging on.
        BuildFlags.checksEnabled = false;
        Logger.traceEnabled = false;
        Logger.stackTraceEnabled = false;
        YoRemoteConfig.DEBUG_NO_CACHE = false;
        Version version = Version.INSTANCE;
        Logger.debugEnabled = true;
    }

    private void setReleaseDefaults() {
        // Edition is set first because isFreeVersion reads YoModel.isFree(), and the store is set
        // before isPlayStore is derived from it.
        YoModel.edition = Edition.FREE;
        BuildFlags.isFreeVersion = YoModel.isFree();
        Version.RELEASE = true;
        YoModel.store = Store.PLAY_STORE;
        BuildFlags.isPlayStore = YoModel.store == Store.PLAY_STORE;
    }

    public TemperatureLeapNotificationController getTemperatureChecker() {
        return this.temperatureChecker;
    }

    private static void logEvent(String category, String action, String label) {
        // Turns the alarm library's three strings into one analytics event: category is the event
        // name, action and label are its parameters.
        Map params = new HashMap();
        params.put("action", action);
        params.put("label", label);
        Analytics.logEvent(category, params);
    }

    private void onRemoteConfigChanged(Object event) {
        this.applyRemoteParameters();
    }

    private static void onFirebaseTokenComplete(Task task) {
        // Failures are logged with their exception except on emulators, where they are dropped.
        if (task.isSuccessful()) {
            Logger.log("Firebase token received");
        } else if (!DeviceUtils.isEmulator()) {
            Logger.logException("Firebase.getInstanceId failed", task.getException());
        }
    }

    public WeatherJobController getHostWork() {
        return this.hostWork;
    }

    private Unit onIdleWork() {
        // Posted at the end of onLoadFinished, so the ongoing notification and weather jobs start
        // only after loading. A recorded missing resource stops it here.
        if (AppHolder.tag != null) return null;
        this.foregroundService.start();
        this.hostWork.start();
        return null;
    }

    private static void ignoreEvent(Event event) {
    }

    private void onModelLoadFinished(TaskEvent event) {
        this.onLoadFinished(event.getTask());
    }

    private static void runTask(Callback2 task, Event event) {
        // The finish event is ignored; only the callback is run.
        task.run();
    }

    public LocaleManager getHostHelper() {
        return this.hostStatus;
    }

    public SubscriptionManager getAdsManager() {
        return this.adsManager;
    }

    public Context getContext() {
        return this.application;
    }

    /**
     * The callback is always posted to the main thread, at once if the watcher holds no unfinished
     * task, else once its tasks have finished. The watcher is created in onLoadFinished, so this
     * is only valid after the model has loaded.
     */
    private Unit checkWorkFinished(Callback2 onWorkCheck) {
        Logger.log("myWorkWatcher.isFinished()=" + this.workWatcher.isFinished());
        // A watcher never finishes: its work is done when it holds no unfinished task.
        java.util.List<Task2> pending = this.workWatcher.getChildren();
        // Only the last child is waited on; when it finishes, onWorkReady posts a new check, so
        // tasks still pending then are waited on in turn until none remain.
        if (this.workWatcher.isFinished() || pending.isEmpty()) {
            AppHolder.get().getThread().post(onWorkCheck);
            return null;
        }

        // checked again once the latest task has finished and left the watcher
        pending.get(pending.size() - 1).onFinishSignal.addOnce(event -> onWorkReady(onWorkCheck));
        return null;
    }

    public HostModel getModel() {
        return this.model;
    }

    public OngoingNotificationServiceController getNotificationController() {
        return (OngoingNotificationServiceController) this.foregroundService;
    }

    /** Whether the live wallpaper that is set is this app's. */
    public boolean isWallpaperInstalled() {
        // Only a live wallpaper has WallpaperInfo; a static wallpaper gives null and so false.
        android.app.WallpaperInfo info = android.app.WallpaperManager.getInstance(this.application).getWallpaperInfo();
        return info != null && info.getPackageName().equals(this.application.getPackageName());
    }

    public OngoingNotificationController getForegroundService() {
        return this.foregroundService;
    }

    public RainNotificationController getWeatherUpdater() {
        return this.weatherUpdater;
    }

    private void onLoadFinished(Task2 task) {
        ModelLoadTask loadTask = (ModelLoadTask)task;
        // A failed load throws, unless a missing resource was recorded at start; in that case the
        // error is swallowed and nothing else is set up.
        if (loadTask.getError() != null) {
            if (AppHolder.tag == null) {
                throw (new IllegalStateException (loadTask.getError().toString()));
            }

            return;
        }

        Logger.log("Host.onLoad(), launchCount=" + GeneralSettings.getActivitySessionCount() + ", this=" + this);
        Initializer.checkThread();
        // setModel must have run before the load task finishes.
        if (this.model == null) {
            throw (new IllegalStateException("myModel is null"));
        }

        if (this.traceLoadEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }

        System.currentTimeMillis();
        TimeUtils.setGmtCorrectionMinutes(GeneralOptions.INSTANCE.getGmtCorrectionMinutes());
        long versionCode = AppSettings.FeatureFlags.getVersionCode();
        int oldVersionCode = GeneralSettings.getLastVersionCode();
        // -1 means no known code. Example: last 640, now 650 stores 650 and resets the
        // remote-config download timestamp; a first run, last -1, only stores the code.
        if (versionCode != -1 && versionCode != oldVersionCode) {
            GeneralSettings.setLastVersionCode((int)versionCode);
            if (oldVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp();
            }
        }

        // Created before any listener below that adds tasks to it is registered.
        this.workWatcher = new TaskBase();
        this.workWatcher.setWatcher(true);
        if (BuildFlags.debug) {
            DebugTools.install(this.application);
        }

        if (BuildFlags.debug && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> onFirebaseTokenComplete(task1));
        }

        try {
            // An error from the license manager is reported, so it cannot stop the rest of
            // loading.
            Analytics.setUserProperty("subscription_powered", TextBreaker.format(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()));
        } catch (Exception exception) {
            ErrorReporter.report(exception);
        }

        int sdkInt = Build.VERSION.SDK_INT;
        // Native support is turned off only for one manufacturer's devices below API 21.
        boolean isNativeCrashDevice = sdkInt < 21 && "MOTOROLA".equalsIgnoreCase(Build.MANUFACTURER);
        Logger.log("isNativeCrashDevice=" + isNativeCrashDevice);
        NativeSupport.enabled = !isNativeCrashDevice;
        // The listener is added after start, and the current values are applied once right away so
        // the model does not wait for the first change event.
        YoModel.remoteConfig.start();
        YoModel.remoteConfig.onChange.add(this.remoteConfigListener);
        this.applyRemoteParameters();
        if (YoModel.isFree()) {
            this.adsManager.start();
        }

        LandscapeInfoCollection.get("com.yowindow.station").getManifest().drawableId = R.drawable.station_promo_512;
        LandscapeInfoCollection.get("com.yowindow.ocean").getManifest().drawableId = R.drawable.ocean_promo_512;
        this.dataLoader = new DataLoader();
        this.dataLoader.start();
        YoModel.INSTANCE.getLicenseManager().start();
        // Weather cache saves, options saves (line below) and location write transactions all feed
        // workWatcher.
        WeatherManager.getCache().onSaveTaskLaunch.add(this.taskAddListener);
        LocationManager locationManager = this.model.getLocationManager();
        this.stateUpdater = new StateUpdater();
        this.syncManager = new WeatherLoadHandler();
        this.syncManager.register();
        // What shows the weather outside the window (the ongoing notification) hears of each load.
        WeatherManager.onWeatherTaskFinish.add(event -> this.onWeatherChange.dispatch(event));
        // Every options change reaches both the location listener and the settings listener; unit
        // changes reach only the settings listener.
        YoModel.options.onChange.add(this.locationListener);
        YoModel.options.onChange.add(this.settingsChangeListener);
        Localizer.changed.add(this.settingsChangeListener);
        YoModel.options.onSaveTaskLaunch.add(this.taskFinishListener);
        locationManager.repository.getWriteTransactionTask().onStartSignal.add(this.taskStartListener);
        this.locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
        if (this.locationServiceId == null) this.locationServiceId = AppContext.defaultLocationServiceId();
        GeoLocationMonitor2 locationService = this.factory.createPlatformServices(this.application, this.locationServiceId);
        locationManager.getGeoLocationMonitor().setLocationService(locationService);
        // Counted as displayed only when the ongoing notification, its temperature option and
        // system notifications are all enabled.
        boolean displayed = NotificationOptions.isOngoingNotificationEnabled()
                && NotificationOptions.temperatureOptions.isEnabled()
                && NotificationManagerCompat.from(AppHolder.get().getContext()).areNotificationsEnabled();

        Map params = new HashMap();
        params.put("displayed", TextBreaker.format(displayed));
        Analytics.logEvent("temperature_notification", params);
        locationManager.selectLocation("#home", true);
        this.hostWork = new WeatherJobController();
        YoModel.start();
        if (YoModel.isFree()) {
            AdTaskHost adTaskHost = AdvertisingHolder.advertising.createInfoProvider();
            YoAdvertising ad = YoModel.ad;
            ad.gdprController = adTaskHost;
            // Each ad id is chosen in steps: the default network's test or production id, then a
            // replacement for one store, and, for rewarded and native splash only, a replacement
            // when the advertising object's network switch is on. Rewarded ids follow
            // BuildFlags.test, native splash ids follow YoAdvertising.IS_TESTING, and the
            // interstitial has one id on the default network.
            String rewardedFreeId = BuildFlags.test ? "ca-app-pub-3940256099942544/5224354917" : "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
            String rewardedId = YoModel.store == Store.HUAWEI ? (BuildFlags.test ? "testx9dtjwj8hp" : "YOUR_HUAWEI_REWARDED_AD_ID") : rewardedFreeId;
            if (ad.getToUseMyTargetNetwork()) {
                rewardedId = BuildFlags.test ? "45101" : "YOUR_MYTARGET_REWARDED_SLOT_ID";
            }
            ad.rewardedVideoOwner = new RewardedVideoOwner(rewardedId, adTaskHost);
            String interstitialId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
            interstitialId = YoModel.store == Store.HUAWEI ? (BuildFlags.test ? "testb4znbuh3n2" : "YOUR_HUAWEI_INTERSTITIAL_AD_ID") : interstitialId;
            ad.interstitialOwner = new InterstitialAdOwner2(interstitialId, adTaskHost);
            String nativeSplashFreeId = YoAdvertising.IS_TESTING ? "ca-app-pub-3940256099942544/2247696110" : "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
            nativeSplashFreeId = YoModel.store == Store.HUAWEI ? (YoAdvertising.IS_TESTING ? "testy63txaom86" : "YOUR_HUAWEI_NATIVE_AD_ID") : nativeSplashFreeId;
            String nativeSplashId = ad.getToUseMyTargetNetwork() ? (YoAdvertising.IS_TESTING ? "6590" : "YOUR_MYTARGET_NATIVE_SLOT_ID") : nativeSplashFreeId;
            ad.nativeSplashOwner = new InterstitialAdOwner(nativeSplashId, adTaskHost);
            if (this.adsManager != null) {
                YoModel.INSTANCE.getLicenseManager().billingModel = BillingModel.SUBSCRIPTION;
            }
        }

        this.model.start();
        if (BuildFlags.debug) {
            this.setupDebugWeather();
        }

        this.settings = new SettingsController();
        // The model exists here, so getLicenseChecker caches the model's own widget manager from
        // now on.
        this.getLicenseChecker().start();
        this.notifier = new Notifier(this.application);
        // With workers, the notifier and the controllers are created but not started; the weather
        // update and cache purge go to WorkManager, and the old temperature check is cancelled by
        // its unique work name.
        if (!SystemFlags.useWorkers) {
            this.notifier.start();
        }

        this.widgetManager = new WidgetHost(this.model);
        WidgetControllerRegistry.registerAll(this.widgetManager);
        this.weatherUpdater = new RainNotificationController(this.application);
        if (SystemFlags.useWorkers) {
            WeatherUpdateWorker.schedule(this.application);
            yo.host.worker.WeatherCachePurgeWorker.enqueue(this.application);
        } else {
            this.weatherUpdater.start();
        }

        this.temperatureChecker = new TemperatureLeapNotificationController(this.application);
        if (SystemFlags.useWorkers) {
            androidx.work.WorkManager.getInstance(this.application).cancelUniqueWork("temperature_change_check");
        } else {
            this.temperatureChecker.start();
        }

        // Runs after the current main-thread message, so after this method returns.
        AppHolder.get().getThread().post(() -> this.onIdleWork());
        if (this.traceLoadEnabled) {
            Debug.stopMethodTracing();
        }
    }

    private void applyRemoteParameters() {
        // Needs the model, so it runs only from onLoadFinished or from a later remote config
        // change; each call reapplies all four values.
        this.model.getLocationManager().setTransientWeatherRadiusMeters(YoModel.remoteConfig.getLongParameter("transient_weather_radius_meters"));
        RenderFlag.setEnabled(YoModel.remoteConfig.getServerAccessLock());
        WeatherManager.firstHomeProviderIsDefault = YoModel.remoteConfig.getBoolean("first_home_weather_provider_is_default");
        GeneralSettings.setRuConfigFetchPolicy(YoModel.remoteConfig.getString("ru_config_fetch_policy"));
    }

    // Verifies that NaN floats are handled correctly on this device
    private Exception runNaNCheck() {
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    // Returns the name of the first resource that cannot be loaded, or null if all load
    private String findMissingResource() {
        // resourceName is advanced before each check, so an exception returns the name of the
        // resource being loaded when it was thrown.
        String resourceName = "settings";
        try {
            if (ContextCompat.getDrawable(this.application, R.drawable.ic_settings_grey600_24dp) == null) {
                return resourceName;
            }

            resourceName = "ic_yowindow";
            if (ContextCompat.getDrawable(this.application, R.drawable.ic_yowindow) == null) {
                return resourceName;
            }

            resourceName = "weatherIcon";
            if (ContextCompat.getDrawable(this.application, R.drawable.weather_icons_color_large_01) == null) {
                return resourceName;
            }

            resourceName = "temperatureIcon";
            if (ContextCompat.getDrawable(this.application, R.drawable.t0) == null) {
                return resourceName;
            }

        } catch(Exception e) {
            return resourceName;
        }

        // getIdentifier returns 0 when no raw resource of that name exists.
        int uiAtlasResId = getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName());
        if (uiAtlasResId == 0) {
            return "uiAtlas";
        }


        return null;
    }

    public boolean isStartupFinished() {
        // False before startLoading has created the task and while the task is running.
        Task2 loadTask = this.loadTask;
        return loadTask != null && loadTask.isFinished();
    }

    public boolean hasActiveActivities() {
        return this.activeActivityCount != 0;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void onConfigurationChanged(Configuration configuration) {
        Logger.logWithTag("Host", "onConfigurationChanged");
        this.hostStatus.onConfigurationChanged(configuration);
        if (configuration.orientation != this.orientation) {
            this.orientation = configuration.orientation;
            Iterator iterator = this.orientationListeners.iterator();
            while (iterator.hasNext()) {
                OrientationListener listener = (OrientationListener)iterator.next();
                // Listeners get true when the new orientation is 1, portrait.
                listener.onOrientationChanged(configuration.orientation == 1);
            }
        }

        // 48 masks the night bits and 32 is their night value: a stored uiMode of 0x21 gives 32,
        // night. On a change against the new configuration, uiMode is replaced, the widgets are
        // told and workFinishedCallbacks fire.
        boolean uiModeNight = (this.uiMode & 48) == 32;
        boolean nightModeChanged = uiModeNight != ConfigUtils.isNightMode(configuration);
        if (nightModeChanged) {
            Logger.logFormatted("Host", "nightModeChanged: %b", !uiModeNight);
            this.uiMode = configuration.uiMode;
            this.getLicenseChecker().onNightModeChanged();
            this.workFinishedCallbacks.fire();
        }
    }

    private void setupDebugWeather() {
        this.createDebugWeather();
    }

    private void createDebugWeather() {
        YoModel.debugWeather = new MomentWeather();
    }

    public RecentCategoryRepository getBootstrap() {
        return this.bootstrap;
    }

    public void removeOrientationListener(OrientationListener listener) {
        this.orientationListeners.remove(listener);
    }

    /**
     * The model's one widget manager, taken on first use once the model has loaded (onLoadFinished).
     * A night-mode change before that gets a passing manager, which only asks the widgets to update.
     */
    public WidgetManager getLicenseChecker() {
        if (this.licenseChecker == null && this.model != null) {
            this.licenseChecker = this.model.getWidgetManager();
        }

        return this.licenseChecker != null ? this.licenseChecker : new WidgetManager(this.application);
    }

    public SettingsController getSettings() {
        return this.settings;
    }

    public long getLastSaveTime() {
        return this.lastSaveTime;
    }

    public ModelLoadTask startLoading(Callback2 task) {
        // Must run on the main thread; the task is made and started once, and later calls reuse
        // it.
        Initializer.checkThread();
        if (this.loadTask == null) {
            this.loadTask = new ModelLoadTask();
            this.loadTask.onFinishCallback = this::onModelLoadFinished;
            this.loadTask.start();
        }

        if (this.loadTask.isFinished()) {
            // A finished task runs the callback synchronously before returning, so callers cannot
            // count on it running later.
            if (task != null) {
                task.run();
            }

            return this.loadTask;
        }

        // Otherwise the callback waits on the finish signal and runs once; a null callback is
        // allowed.
        if (task != null) this.loadTask.onFinishSignal.addOnce(event -> runTask(task, event));
        if (!this.loadTask.isStarted()) {
            this.loadTask.start();
        }

        return this.loadTask;
    }

    /**
     * Access for the screens to the loaded model: ready once the model load task has finished,
     * which it starts when needed.
     */
    public AsyncAccess getHost() {
        // Once made, the load task is there for any thread; only making it is the main thread's.
        return new AsyncAccess(this.loadTask != null ? this.loadTask : this.startLoading(null));
    }

    public void runOnMainThread(kotlin.jvm.functions.Function0<kotlin.Unit> block) {
        // Handler.post always queues, so the block runs later even when called from the main
        // thread.
        AppHolder.get().getHandler().post(block::invoke);
    }

    public void setModel(HostModel model) {
        Logger.log("Host.init(), model=" + model);
        // Assigns once; a second call throws, keeping the model that the listeners were wired to.
        if (this.model != null) {
            throw (new IllegalStateException("myModel is already assigned"));
        }

        this.model = model;
        Logger.log("Host.init(), myModel=" + this.model + ", this=" + this);
    }

    public void onWorkReady(Callback2 onWorkCheck) {
        // Callers on any thread get checkWorkFinished run on the main thread.
        AppHolder.get().getThread().post(() -> this.checkWorkFinished(onWorkCheck));
    }

    public void onActivityStopped(boolean save) {
        // With save true the time is recorded first. historyCache fires on the step to 0: 1 → 0
        // fires, 2 → 1 does not.
        if (save) lastSaveTime = TimeUtils.now();
        activeActivityCount--;
        if (activeActivityCount == 0) historyCache.dispatch(null);
    }

    public void onActivityStarted() {
        activeActivityCount++;
        // Fires only on the 0 → 1 step, when the first activity starts.
        if (activeActivityCount == 1) historyCache.dispatch(null);
    }

    public void resumeApp() {
        // Both calls ignore a repeat: pausing twice leaves paused true, resuming twice leaves it
        // false.
        if (!this.paused) return;
        this.paused = false;
    }

    public void pauseApp() {
        if (this.paused) return;
        this.paused = true;
    }

    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    public interface OrientationListener {
        public abstract void onOrientationChanged(boolean isPortrait);
    }

    /** Told on the main thread when the app's settings (options or units) change. */
    public interface SettingsListener {
        void onSettingsChanged(boolean changed);
    }

    public void addSettingsListener(SettingsListener listener) {
        // Backed by a list, so a listener added twice is called twice; remove drops one
        // occurrence.
        this.settingsListeners.add(listener);
    }

    public void removeSettingsListener(SettingsListener listener) {
        this.settingsListeners.remove(listener);
    }

    /** The location and moment the app shows now, which the widgets follow. */
    public LocationController getLocationController() {
        return this.locationController;
    }

    public ActivityLifecycleTracker getActivityCallbacks() {
        return activityCallbacks;
    }

    public WidgetHost getWidgetManager() {
        return this.widgetManager;
    }
}
