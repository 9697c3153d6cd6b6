/*
 * Hosts the TV weather view: onCreateView builds a TvApp around the layout, attaches three app
 * signal listeners and starts preloading once GL is ready, or shows a load error and never creates
 * the app. On launch the splash is hidden, the key listener is installed and location changes are
 * subscribed. Readiness runs the upgrade check, which then starts playback on the GL thread. Key
 * presses are copied to the GL thread, where handleKey routes them to the weather stage or the
 * pager and posts activity and panel actions back to the main handler. Landscape choices return
 * through onActivityResult with request code 2, and lifecycle callbacks pause, resume and mute the
 * app.
 */
package yo.tv;

import app.host.startup.AppContext;

import kotlin.Unit;

import system.AppHolder;
import core.DeviceProfile;
import core.Logger;

import dialog.ErrorDialog;
import dialog.UpgradeDialog;

import util.Check;

import app.device.DeviceUtils;

import permissions.PermissionHelper;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.debug.IntentInputParser;
import launch.LandscapeSelector;

import app.screen.Screen;
import app.screen.TintControl;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.time.Moment;

import app.weather.landscape.WeatherStage;

import app.layout2.ListScroller;
import ui.SubscriptionHandle;

import app.model.AppWindow;

import app.tv.screen.AppTabletScreenController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import permission.PermissionGrant;
import input.KeyEventData;
import rs.lib.mp.json.JsonUtils;
import app.model.PreloadTask;
import rs.lib.mp.event.Signal;
import app.bridge.BuildFlags;
import app.bridge.ErrorReporter;
import log.Log2;
import i18n.Strings;
import tvapp.TvApp;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.MainActivity2;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

public class TvFragment extends Fragment {
	private TvApp app;
	private PermissionHelper permissionHelper;
	private View splashView;
	private boolean isDestroyRequested;
	private boolean isPaused;
	private int lastOrientation;
	private boolean isReady;
	private LandscapeSelector landscapeSelector;
	private SubscriptionHandle locationSubscription;
	/**
	 * Each listener forwards to a static dispatch method, which calls the matching private handler
	 * on this fragment.
	 */
	private EventListener onScreenReadyListener = event -> dispatchScreenReady(TvFragment.this, (Event) event);
	private EventListener onVolumeListener = event -> dispatchVolume(TvFragment.this, (Event) event);
	private EventListener onResumeListener = event -> dispatchResume(TvFragment.this, (Event) event);
	private EventListener onLocationChangedListener = event -> dispatchLocation(TvFragment.this, (Event) event);
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
			// Copy the event so the task posted to the GL thread works on its own instance,
			// stamped with the wall-clock time it arrived.
			KeyEvent eventCopy = new KeyEvent(keyEvent);
			long timestamp = System.currentTimeMillis();
			app.getGlThreadController().post(() -> {
				handleKey(eventCopy, timestamp);
			});
			// DPAD_LEFT and BACK are reported as consumed here, before the GL thread has seen
			// them, so the view system never acts on them; other keys stay unconsumed and fall
			// through to default handling.
			boolean skipEvent = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
			return skipEvent;
		}
	};

	/**
	 * Opens the screens over the TV screen that its buttons ask for.
	 */
	public final Organizer organizer = new Organizer();

	/**
	 * Starts activities from this fragment, so it needs the fragment attached to an activity when
	 * openSettings is called.
	 */
	public class Organizer {
		public void openSettings() {
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		}
	}

	/**
	 * Fired when the content width changes after an orientation change
	 */
	public Signal contentResizer = new Signal();
	/**
	 * Set on the GL thread by startPlayback; until then handleKey drops every key event.
	 */
	private boolean isStarted = false;

	public static void dispatchResume(TvFragment that, Event event) {
	    that.onResumeEvent(event);
	}

	public static void dispatchScreenReady(TvFragment that, Event event) {
	    that.onScreenReadyEvent(event);
	}

	private void refreshVolume() {
		applyVolume();
	}

	/**
	 * Runs on app launch: hides the splash, starts routing keys, subscribes to location changes on
	 * the GL thread and flags the fragment ready through the main handler.
	 */
	private void onScreenStarted() {
		splashView.setVisibility(View.GONE);
		app.getView().setOnKeyListener(keyListener);
		app.getGlThreadController().post(() -> {
			subscribeLocationChanges();
		});
		markReadyAsync();
	}

	/**
	 * Posted to the GL thread by checkUnlimitedUpgrade. isStarted is set before the state check,
	 * so key handling begins even when the app state is 2 and the rest is skipped. A stub location
	 * gets the screen's tint control reset and shown; a real location only shows the tint control
	 * held by the screen controls.
	 */
	private void startPlayback() {
		if (isDestroyRequested) {
			return;
		}

		isStarted = true;
		if (app.getState() == 2) {
			return;
		}

		AppTabletScreenController screen = (AppTabletScreenController)app.getGlView().getScreen();

		AppContext.getInstance().getHost().refresh();

		Location location = app.getGlModel().getLocation();
		if (location.isStubLocation()) {
			TintControl tintControl = screen.getTintControl();
			tintControl.reset();
			tintControl.setVisible(true);
		} else {
			screen.getControls().getTintControl().setVisible(true);
		}
	}

	/**
	 * Called from the GL thread on Back. Dev builds and live moments leave the activity, posted to
	 * the main handler; a moment away from live is brought back to live instead of exiting.
	 */
	private void goLiveOrBack() {
		Moment sourceMoment = app.getGlModel().getMomentModel().getMoment();
		if (BuildFlags.isDevBuild || sourceMoment.isLive()) {
			AppHolder.get().getHandler().post(() -> exitActivity());
		} else {
			app.getMomentController().goLive();
		}
	}

	/**
	 * Handles a key event on the GL thread.
	 * Passes it to the weather stage unless the idle page is shown.
	 */
	private void handleKey(KeyEvent event, long timestamp) {
		int code = event.getKeyCode();
		boolean consumed = false;
		// Without a stage nothing can take the key, so it is dropped rather than queued.
		WeatherStage weatherStage = (WeatherStage) app.getGlView().getRenderer().getStage();
		if (weatherStage == null) {
			return;
		}

		if (!isStarted) {
			return;
		}

		// On the idle page only key-down events act: Back goes live or exits, Left hides the
		// parent panel on the main thread, and any other key returns to page 0. Nothing reaches
		// the weather stage there.
		if (isIdleScreen()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (code == KeyEvent.KEYCODE_BACK) {
					goLiveOrBack();
				} else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
					AppHolder.get().getHandler().post(() -> hideParentPanelAsync());
				} else {
					// leave the idle page
					Screen screen = app.getGlView().getScreen();
					screen.getPager().getScroller().scrollToPage(0);
				}
			}

			return;
		}

		// The stage sees every action, down and up; only keys it leaves unconsumed reach the
		// fallback below.
		consumed = weatherStage.handleEvent(new KeyEventData(event, timestamp), timestamp);
		if (consumed) {
			return;
		}

		// On key-down, Center, A, Enter and the right thumb button open the idle page (page 1).
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_BUTTON_A
					|| code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_BUTTON_THUMBR) {
				// go to the idle page
				Screen screen = app.getGlView().getScreen();
				screen.getPager().getScroller().scrollToPage(1);
			} else if (code == KeyEvent.KEYCODE_BACK) {
				goLiveOrBack();
			}
		}
	}

	/**
	 * Throws when no screen exists yet. By operator precedence it is true when the pager rests on
	 * page 1 with zero velocity, or whenever velocity is negative: index 0 with velocity -3 counts
	 * as idle, index 1 with velocity 2 does not.
	 */
	private boolean isIdleScreen() {
		Screen screen = app.getGlView().getScreen();
		if (screen == null) {
			throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + isStarted + ", myIsDestroyRequested=" + isDestroyRequested);
		}
		
		ListScroller pagerScroller = screen.getPager().getScroller();
		int pageIndex = pagerScroller.getIndex();
		float velocity = pagerScroller.getVelocity();
		return pageIndex == 1 && velocity == 0 || velocity < 0;
	}

	private Unit startPlaybackAsync() {
		startPlayback();
		return null;
	}

	/**
	 * Runs on the GL thread. The handle is kept so onDestroy can remove the listener; each change
	 * ends in onLocationEvent, which hides the parent panel.
	 */
	private Unit subscribeLocationChanges() {
		locationSubscription = SubscriptionHandle.subscribe(app.getGlModel().getLocation().onChange);
		locationSubscription.getChangeEvent().add(onLocationChangedListener);

		return null;
	}

	/**
	 * Runs from the main handler; the destroyed check skips the back press when onDestroy has run
	 * before the post arrives.
	 */
	private Unit exitActivity() {
		if (isDestroyRequested) return null;
		this.getActivity().onBackPressed();

		return null;
	}

	private Unit hideParentPanelAsync() {
		this.getParentPanel().hide();

		return null;
	}

	private void onScreenReadyEvent(Event e) {
		onScreenStarted();
	}

	private void onVolumeEvent(Event e) {
		refreshVolume();
	}

	private void onResumeEvent(Event e) {
		checkUnlimitedUpgrade();
	}

	private Unit hideParentPanel() {
		this.getParentPanel().hide();
		return null;
	}

	/**
	 * Hiding the panel is posted to the main handler, whatever thread delivers the change.
	 */
	private void onLocationEvent(Event e) {
		AppHolder.get().getHandler().post(() -> hideParentPanel());
	}

	/**
	 * Request code 2 is the one both organizer openers use. After storing the chosen landscape,
	 * the app is resumed only while its native window counter is non-zero; suspendApp opened a
	 * native window before the organizer started.
	 */
	private void handleActivityResult(int requestCode, Intent data) {
		if (requestCode == 2) {
			applySelectedLandscape(data);
			if (app.getNativeWindowCounter() != 0) {
				resumeApp();
			}
		}
	}

	/**
	 * Picks the dialog key and the error report by whether AppHolder.nativeMissing is set; in both
	 * cases the fragment has no app.
	 */
	private void showLoadError() {
		ErrorDialog dialog;
		if (AppHolder.nativeMissing) {
			dialog = ErrorDialog.create(requireActivity(), "tv-rslib");
			dialog.show();
			ErrorReporter.report(new RuntimeException("TV, Rslib load error reported"));
		} else {
			dialog = ErrorDialog.create(requireActivity(), "tv-res");
			dialog.show();
			ErrorReporter.report(new RuntimeException("TV, Resource NOT found dialog shown"));
		}
	}

	/**
	 * Runs on the GL thread after applySelectedLandscape; skipped if the app was disposed in the
	 * meantime.
	 */
	private Unit applyLandscape(String landscapeId) {
		if (app.isDisposed()) return null;

		app.loadLandscape(landscapeId, false);

		return null;
	}

	/**
	 * Runs on the GL thread. The current resolved id is compared with the normalized incoming id,
	 * so an intent for the city already shown causes no reselection.
	 */
	private Unit applyLocationIfChanged(String cityId) {
		if (isDestroyRequested) return null;

		if (Check.isEqual(app.getGlModel().getLocation().getResolvedId(), LocationId.normalizeId(cityId))) {
			return null;
		}

		app.selectLocation(cityId, false);

		return null;
	}

	private Unit markReady() {
		isReady = true;
		return null;
	}

	/**
	 * The data string must be JSON holding geoname_id. The literal "error" is ignored; invalid
	 * JSON is logged and leaves cityId null, so nothing happens. A found id is applied on the GL
	 * thread.
	 */
	private void handleGeonameIntent(Intent intent) {
		String data = intent.getDataString();
		if (Check.isEqual(data, "error")) {
			return;
		}

		JSONObject info;
		String cityId = null;

		try {
			info = new JSONObject(data);
			cityId = JsonUtils.getString(JsonUtils.parse(data), "geoname_id");
		} catch (JSONException e) {
			Logger.logException(e);
		}

		if (cityId == null) {
			return;
		}

		// The lambda needs an effectively final copy, since cityId is reassigned above.
		String finalCityId = cityId;
		app.getGlThreadController().post(() -> {
			applyLocationIfChanged(finalCityId);
		});
	}

	/**
	 * Skipped after onDestroy; otherwise isReady becomes true later on the main handler, not
	 * within this call.
	 */
	private void markReadyAsync() {
		if (isDestroyRequested) {
			return;
		}

		AppHolder.get().getHandler().post(() -> markReady());
	}

	public static void dispatchVolume(TvFragment that, Event event) {
		that.onVolumeEvent(event);
	}

	public static void dispatchLocation(TvFragment that, Event event) {
		that.onLocationEvent(event);
	}
	
	/**
	 * Shows the unlimited vs free alert when needed,
	 * otherwise starts playback on the GL thread.
	 */
	public void checkUnlimitedUpgrade() {

		if (isDestroyRequested) {
			return;
		}

		// Focus is enabled on each call that passes the destroyed check, before either branch, so
		// the view can take key events even while the dialog is shown.
		View view = app.getView();
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);

		// The alert needs all four conditions: unlimited edition, a non-free build, the free
		// package installed and the option still asking for the alert. Showing it returns without
		// starting playback.
		if (YoModel.edition == Edition.UNLIMITED && !BuildFlags.isFreeBuild && DeviceUtils.isPackageInstalled(this.getActivity(), "yo.app.free")
				&& GeneralOptions.INSTANCE.getToShowUnlimitedVsFreeAlert()) {
			UpgradeDialog dialog = UpgradeDialog.create(this.requireActivity());
			dialog.show();
			return;
		}

		app.getGlThreadController().post(() -> {
			startPlaybackAsync();
		});
		BuildFlags instance = BuildFlags.INSTANCE;
	}

	/**
	 * Uses request code 2, the same as requestStoragePermission; onRequestPermissionsResult checks
	 * only that code for a pending request.
	 */
	public void requestPermissions(String[] permissions, PermissionGrant callback) {
		permissionHelper.requestPermissions(2, permissions, callback);
	}

	public MainActivity2 getApp() {
		return app;
	}

	public LandscapeSelector getLandscapeSelector() {
		return landscapeSelector;
	}

	/**
	 * The cast requires this fragment to be nested inside a ParentPanel fragment.
	 */
	public ParentPanel getParentPanel() {
		this.getActivity().getFragmentManager();
		return (ParentPanel) this.getParentFragment();
	}

	/**
	 * Only ACTION_VIEW intents are handled, compared ignoring case; any other action is ignored.
	 */
	public void handleViewAction(Intent intent) {
		if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
			handleGeonameIntent(intent);
			return;
		}
	}

	/**
	 * Closes the native window that suspendApp opens before an organizer activity starts.
	 */
	public void resumeApp() {
		app.closeNativeWindow();
	}

	/**
	 * Only the landscape selector counts as a visible panel.
	 */
	public boolean isPanelVisible() {
		if (landscapeSelector.isShown()) {
			return true;
		}

		return false;
	}

	public void suspendApp() {
		app.openNativeWindow();
	}

	/**
	 * Null data or a missing selectedLandscapeId extra leaves options, location and landscape
	 * unchanged.
	 */
	void applySelectedLandscape(Intent data) {
		if (data == null) {
			return;
		}

		String landscapeId = data.getStringExtra("selectedLandscapeId");
		if (landscapeId == null) {
			return;
		}

		GeneralOptions.setWasAnyLandscapeSelected(true);
		// indexOf == 0 is a prefix test: only ids that start with this prefix are marked as seen
		// native landscapes.
		if (landscapeId.indexOf("com.yowindow.") == 0) {
			// marking native landscape seen
			GeneralOptions.INSTANCE.getSeenLandscapes().setNativeLandscapeSeen(landscapeId);
		}
		Location location = getApp().getGlModel().getLocation();
		LocationManager locationManager = location.getLocationManager();
		LocationInfo info = LocationInfoCollection.get(locationManager.resolveCityIdOrNull(location.getMainId()));
		// The main geo location stores the landscape on the geo location info; any other location
		// stores it on its city info. info.apply() runs in both cases.
		if (location.isMainGeoLocation()) {
			locationManager.getGeoLocationInfo().setLandscape(landscapeId);
		} else {
			info.setLandscapeId(landscapeId);
		}
		info.apply();

		// The manager is invalidated and applied before the landscape loads, and the load itself
		// is posted to the GL thread.
		locationManager.invalidate();
		locationManager.apply();
		app.getGlThreadController().post(() -> {
			applyLandscape(landscapeId);
		});
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results can arrive before the app has loaded; the handler then waits for a single
		// onReady event, so it runs once in both cases.
		Runnable r = () -> {
			handleActivityResult(requestCode, data);
		};

		if (app.getLoaded()) {
			r.run();
		} else {
			app.getOnReady().addOnce(new EventListener() {
				@Override
				public void onEvent(Object e) {
					r.run();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);

		// Only a real orientation change is acted on. The width is captured before relayout; the
		// layout listener ignores passes with the same width and, on the first pass with a
		// different width, removes itself and dispatches contentResizer.
		if (lastOrientation !=orientation) {
			lastOrientation = orientation;
			View view = getView();
			ViewTreeObserver vto = view.getViewTreeObserver();
			int w = view.getWidth();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (view.getWidth() == w) {
						return;
					}

					ViewTreeObserver vto1 = view.getViewTreeObserver();
					vto1.removeOnGlobalLayoutListener(this);
					contentResizer.dispatch(null);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log2.log("TvFragment.onCreate()");
		// Sets the TV device profile, which TvLocationSuggestionProvider checks before it answers
		// queries.
		DeviceProfile.setTvProfile(true);

		FragmentActivity fragmentActivity = this.getActivity();

		permissionHelper = new PermissionHelper(this);

		// Only a MainActivity host that is not a TvActivity supplies the initial paused state;
		// otherwise isPaused starts false.
		if (!(fragmentActivity instanceof TvActivity)) {
			if (fragmentActivity instanceof MainActivity) {
				isPaused = ((MainActivity)fragmentActivity).getPaused();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = this.getActivity().getIntent();

		View view;

		view = inflater.inflate(R.layout.tv_fragment, container, false);

		// When native code is missing or AppHolder.resources is non-null, the error dialog is
		// shown on the main thread and the bare layout is returned; app stays null, which onStart,
		// onStop, onPause, onResume and onDestroy check for.
		if (AppHolder.nativeMissing || AppHolder.resources != null) {
			// rslib is not loaded or resources are not found
			AppContext.getInstance().runOnMainThread(() -> {
				showLoadError();
				return null;
			});
			return view;
		}

		splashView = view.findViewById(R.id.splash_view);
		FrameLayout container1 = view.findViewById(R.id.main_content);

		IntentInputParser intentInput = new IntentInputParser();
		// Bad input only shows a toast; setup goes on, and the parser's date, time and landscape
		// id are still read below.
		try {
			intentInput.parseIntent(intent);
		} catch (YoActivityInputException e) {
			Toast.makeText(this.getActivity(), Strings.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
		}

		// The listeners are added before the preload task is created and started inside
		// whenGlReady, so they are in place when those signals fire.
		app = new TvApp(this, container);
		app.container = container1;
		app.momentOverride.localDay = intentInput.getDate();
		app.momentOverride.localTime = intentInput.getTime();
		app.setState(3);
		app.getOnLaunch().add(onScreenReadyListener);
		app.hostLoadedSignal.add(onVolumeListener);
		app.getOnReady().add(onResumeListener);
		app.onHidden();
		app.whenGlReady(() -> {
			PreloadTask preloadTask = app.createPreloadTask();
			app.setPreloadTask(preloadTask);
			preloadTask.start();
		});

		// A landscape id passed in the intent is preselected in the selector.
		landscapeSelector = new LandscapeSelector(app);
		String selectedLandscapeId = intentInput.landscapeId;
		if (selectedLandscapeId != null) {
			landscapeSelector.select(selectedLandscapeId);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before the null check, so posted tasks and callbacks that test it stop even when no
		// app was created.
		isDestroyRequested = true;
		if (app == null) {
			// resources are not found or rslib is not loaded
			return;
		}

		permissionHelper.dispose();
		permissionHelper = null;

		app.getOnLaunch().remove(onScreenReadyListener);
		app.hostLoadedSignal.remove(onVolumeListener);
		app.getOnReady().remove(onResumeListener);
		// The key listener is set once the screen has started, so only a ready window with active
		// content has one to release; the rest is released in any case.
		if (app.getReady() && app.getContentActive()) {
			app.getView().setOnKeyListener(null);
		}

		// The subscription exists only if the screen started, since it is created from
		// onScreenStarted.
		if (locationSubscription != null) {
			locationSubscription.getEvents().remove(onLocationChangedListener);
			locationSubscription = null;
		}
		landscapeSelector.dispose();

		// The app is disposed after all of its signal listeners are detached, then nulled.
		app.dispose();
		app = null;

	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.log("TvActivity.onPause()");
		if (isDestroyRequested) return;

		AppWindow container = app;
		if (container == null) {
			return;
		}

		// Marked paused before applyVolume runs, so once preloading is done the volume is set to
		// 0.
		isPaused = true;
		container.pause();

		if (!app.getPreloaded()) {
			return;
		}

		applyVolume();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Results are handled only while request code 2 is pending; the received requestCode is
		// passed through unchanged.
		if (!permissionHelper.isRequestPending(2)) {
			return;
		}

		permissionHelper.handleResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.log("TvActivity.onResume()");
		if (isDestroyRequested) return;

		AppWindow container = app;
		if (container == null) {
			return;
		}

		// Acts only after a pause, or when a MainActivity host started paused; otherwise the
		// container is not resumed again.
		if (!isPaused) {
			return;
		}

		isPaused = false;
		container.resume();

		if (!app.getPreloaded()) {
			return;
		}

		applyVolume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (app == null) {
			return;
		}

		app.onStart();
		Logger.log("TvActivity.onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (app == null) {
			return;
		}

		app.onStop();
		Logger.log("TvActivity.onStop()");
	}

	/**
	 * Both organizer openers send the same extras and request code 2 and suspend the app first;
	 * they differ only in the activity started.
	 */
	public void openTvLandscapeOrganizer(String selectLandscape) {
		Intent intent = new Intent(getActivity(), TvLandscapeOrganizerActivity.class);
		intent.putExtra("openEnabled", false);
		intent.putExtra("selectedLandscapeId", selectLandscape);
		intent.putExtra("extra_open_camera_enabled", false);
		intent.putExtra("extra_landscape_selection_mode", true);
		suspendApp();
		this.startActivityForResult(intent, 2);
	}

	public void openLandscapeOrganizer(String selectLandscape) {
		Intent intent = new Intent();
		intent.putExtra("openEnabled", false);
		intent.putExtra("selectedLandscapeId", selectLandscape);
		intent.putExtra("extra_open_camera_enabled", false);
		intent.putExtra("extra_landscape_selection_mode", true);
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		suspendApp();
		this.startActivityForResult(intent, 2);
	}

	public void requestStoragePermission(PermissionGrant callback) {
		permissionHelper.requestPermissions(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
	}
	
	/**
	 * Scales the option volume by 0.2, e.g. 0.5 becomes 0.1, and forces 0 while paused. It needs
	 * app, so it must not run after onDestroy.
	 */
	public void applyVolume() {
		float volume = SoundOptions.INSTANCE.getVolume();
		volume *= 0.2f;
		if (isPaused) {
			volume = 0;
		}
		app.getSoundManager().setVolume(volume);
	}
}
