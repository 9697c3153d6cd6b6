/*
 * Drives a widget settings screen hosted by an Activity: it binds the screen's controls, keeps a
 * cloned draft of the app's widget config that the controls edit, and draws a live preview from
 * the RemoteViews of a preview-mode widget controller. The host sets the style options, mode
 * flags, widget type and widget id, then calls initViews, and afterwards forwards activity
 * results, color picks, permission results and onDestroy here. Most control handlers write to
 * draftSettings and then call updatePreview, and some also tell the preview controller that
 * settings changed. The create button may first request background location permission. After
 * that, saveSettings copies the draft and switch states into the model's config and registers the
 * widget, and then either onFinish runs or the activity returns RESULT_OK and finishes.
 */
package yo.widget;

import app.device.DimensionUtils;

import app.host.startup.AppContext;
import app.host.startup.BackgroundLocationPermission;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;
import widgets.WidgetHost;
import widgets.WidgetSizeInfo;

import controllers.ConfigurableWidgetController;

import util.Check;

import ui.ViewUtils;

import permissions.PermissionHelper;

import core.Logger;

import i18n.Strings;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.app.R;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.view.YoSwitch;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.widget.WidgetConfig.ThemeType;

import static i18n.Strings.translate;

public class WidgetConfigurator {
	/**
	 * Run by finishCreateWidget in place of finishing the activity when resultOnly is true; it is
	 * called without a null check, so it must be set in that mode.
	 */
	public Runnable onFinish = null;
	private final Activity activity;
	/**
	 * When true, the create button is shown, initControls starts from "#home", showControls comes
	 * from the saved config, and saveIfNotEditing does nothing.
	 */
	private boolean editMode;
	private SeekBar transparencySeekBar;
	private YoSwitch showControlsSwitch;
	private YoSwitch showLocationSwitch;
	private YoSwitch roundedCornersSwitch;
	/**
	 * When true, the location section and controls switch are hidden, location titles are not
	 * updated, and finishing hands off to onFinish instead of registering the widget and returning
	 * a result.
	 */
	private boolean resultOnly;
	/**
	 * Types 1, 2, 5 and 6 count as location widgets (isLocationWidgetType); type 3 also gets
	 * compact mode and has controls forced off in edit mode.
	 */
	private int widgetType;
	/**
	 * Either a concrete location id or the "#home" alias, which updateLocationTitle resolves
	 * through LocationManager.
	 */
	private String locationId;
	private TextView locationNameView;


	/**
	 * Which optional sections and switches the screen shows
	 */
	private StyleOptions styleOptions = new StyleOptions();


	private int appWidgetId;

	/**
	 * Preview-only controller built by setupWidgetController; it is null before initViews and
	 * after onDestroy, and themeListener checks for that.
	 */
	private WidgetController widgetController;
	private YoSwitch boldFontSwitch;

	/**
	 * Non-null only between showLocationPermissionDialog and the result event, which reads and
	 * then clears it.
	 */
	private BackgroundLocationPermission pendingLocationTask;

	private PermissionHelper permissionHelper;
	private final WidgetAppearanceEditor appearanceController;

	/**
	 * The model's own config object from AppContext rather than a copy, so initViews writing
	 * roundedCorners here changes the live config.
	 */
	private WidgetConfig savedSettings;

	/**
	 * Configuration edits, not saved yet
	 */
	private WidgetConfig draftSettings;

	/**
	 * Added to appearanceController.iconPicker at the end of initViews; the event payload is the
	 * chosen icon key.
	 */
	private EventListener iconListener = new EventListener () {
		@Override
		public void onEvent (Object e) {
			onIconChanged((String)e);
		}

		private void onIconChanged (String iconKey) {
			draftSettings.setIconKey(iconKey);
			updatePreview();
		}
	};

	/**
	 * Added to appearanceController.themePicker at the end of initViews; the event payload is the
	 * chosen ThemeType.
	 */
	private EventListener themeListener = new EventListener () {
		@Override
		public void onEvent (Object e) {
			onThemeChanged((ThemeType)e);
		}

		private void onThemeChanged (ThemeType themeType) {
			// For any theme except custom, the seek bar is reset from the draft alpha, e.g. alpha
			// 0.8 gives progress (1 - 0.8) * 100 = 20; a changed progress value fires the seek bar
			// listener, which writes the alpha back and redraws.
			if (ThemeType.THEME_CUSTOM.id != themeType.id) {
				transparencySeekBar.setProgress((int)((1 - draftSettings.getBackgroundAlpha()) * 100));
			}
			if (widgetController == null) {
				return;
			}
			notifyWidgetChanged();
			updatePreview();
			updateThemeControls(themeType);
		}

	};

	private void onLocationNameClicked (View v) {
		startLocationPicker();
	}

	private void onBoldFontChanged (CompoundButton buttonView, boolean checked) {
		draftSettings.boldFont = checked;
		updatePreview();
	}

	private void onShowControlsChanged (CompoundButton buttonView, boolean checked) {
		// The entry is always in the draft because initViews adds it before this listener is
		// attached, so requireNonNull should not throw here.
		WidgetEntry widgetEntry = draftSettings.getWidgetEntry(appWidgetId);
		Objects.requireNonNull(widgetEntry).setShowControls(checked);
		updatePreview();
	}

	private void onRoundedCornersChanged (CompoundButton buttonView, boolean checked) {
		draftSettings.roundedCorners = checked;
		notifyWidgetChanged();
		updatePreview();
	}

	/**
	 * Holds creation back for a permission request only when all four conditions hold: Android 10
	 * or later, background location not yet granted, the widget set to exactly "#home"
	 * (case-sensitive), and either geolocation on or no fixed home defined. If the location is a
	 * concrete id, for example, creation goes straight to finishCreateWidget.
	 */
	private void requestCreateWidget () {
		LocationManager locationManager = AppContext.getInstance().getModel().getLocationManager();
		boolean doLocationPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& "#home".equals(locationId)
				&& (locationManager.isGeoLocationEnabled() || !locationManager.isFixedHomeDefined());

		if (doLocationPermissionRequired) {
			showLocationPermissionDialog();
			return;
		}
		finishCreateWidget();
	}

	/**
	 * Called from onActivityResult with the picker's result; it updates the field and the draft
	 * entry so both saveSettings and the preview see the new location.
	 */
	private void onLocationSelected (String locationId) {
		Logger.log(locationId + " tapped");
		this.locationId = locationId;
		draftSettings.getWidgetEntry(appWidgetId).locationId = this.locationId;
		if (widgetController != null) {
			// The preview controller reloads its location and then starts loading both current and
			// forecast weather for it; the title is refreshed whether or not a controller exists.
			widgetController.reloadLocation();
			widgetController.getContentModel().getLocation().weather.current.loadWeather(false,0L,false);
			widgetController.getContentModel().getLocation().weather.forecast.loadWeather(false,0L,false);
		}

		updateLocationTitle();
	}

	/**
	 * Notifies only the preview controller, and only when it implements
	 * ConfigurableWidgetController.
	 */
	private void notifyWidgetChanged () {
		if (widgetController instanceof ConfigurableWidgetController) {
			((ConfigurableWidgetController) widgetController).onSettingsChanged();
		}
	}

	/**
	 * Notifies the controller the widget manager holds for this widget id, so an already placed
	 * widget can apply saved settings; types without ConfigurableWidgetController are skipped.
	 */
	private void notifyRegisteredController () {
		WidgetController widgetController = AppContext.getInstance().getWidgetManager().getController(appWidgetId);
		if (widgetController instanceof ConfigurableWidgetController) {
			((ConfigurableWidgetController) widgetController).onSettingsChanged();
		}
	}

	/**
	 * Any exception from the wallpaper service yields null, and setupWidgetController then leaves
	 * the preview background unchanged.
	 */
	private Drawable getWallpaperDrawable () {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.activity);
		try {
			return wallpaperManager.getDrawable();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The device theme hides the font section only for location widget types.
	 */
	private boolean isDeviceThemeBlocked (ThemeType themeType) {
		return themeType == ThemeType.THEME_DEVICE && isLocationWidgetType();
	}

	public WidgetConfigurator (Activity context) {
		activity = context;
		permissionHelper = new PermissionHelper(activity);
		appearanceController = new WidgetAppearanceEditor(activity);
	}

	private void startLocationPicker () {
		Intent intent = new Intent(activity, LocationPickerActivity.class);
		// request code 2 is handled in onActivityResult
		activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
	}

	private void showLocationPermissionDialog () {
		pendingLocationTask = new BackgroundLocationPermission(permissionHelper, 2);
		pendingLocationTask.setAppName(translate("YoWindow widgets are not able to display your current location."));
		// addOnce means the listener gets a single result event per request.
		pendingLocationTask.resultEmitter.addOnce(this.locationPermissionListener);
		pendingLocationTask.requestBackgroundLocation();
	}

	private final EventListener locationPermissionListener = new EventListener () {
		@Override
		public void onEvent (Object e) {
			// The result code is read before the field is cleared, since the field is the only
			// reference to the task.
			int resultCode = pendingLocationTask.getResultCode();
			pendingLocationTask = null;
			// result code 3 cancels the widget creation
			if (resultCode == 3) {
				return;
			}
			finishCreateWidget();
		}
	};

	private boolean isLocationWidgetType () {
		return widgetType == 2
				|| widgetType == 1
				|| widgetType == 6
				|| widgetType == 5;
	}

	/**
	 * Runs on each theme change and once at the end of initViews; the device theme hides the
	 * transparency, color and icon color controls, and the font section also needs
	 * styleOptions.hasFontSection.
	 */
	private void updateThemeControls (ThemeType themeType) {
		View controlsGroup = activity.findViewById(R.id.font_section);
		ViewUtils.setVisible(controlsGroup, styleOptions.hasFontSection && !isDeviceThemeBlocked(themeType));

		boolean deviceTheme = themeType == ThemeType.THEME_DEVICE;
		ViewUtils.setVisible(activity.findViewById(R.id.background_alpha_label), !deviceTheme);
		ViewUtils.setVisible(activity.findViewById(R.id.background_alpha_seekBar), !deviceTheme);
		ViewUtils.setVisible(activity.findViewById(R.id.background_color), !deviceTheme);
		ViewUtils.setVisible(activity.findViewById(R.id.text_color), !deviceTheme);
		ViewUtils.setVisible(activity.findViewById(R.id.weather_icons_label), !deviceTheme);

		ViewUtils.setVisible(activity.findViewById(R.id.icon_colors_items), !deviceTheme);
	}

	private void updateLocationTitle () {
		// The location section is hidden in resultOnly mode, and locationNameView may not be in
		// use.
		if (resultOnly) {
			return;
		}
		LocationManager locationManager = AppContext.getInstance().getModel().getLocationManager();

		LocationInfo locationInfo = LocationInfoCollection.getOrNull(locationId);
		String title = locationInfo != null ? locationInfo.formatTitle(): "";
		// For the home alias the title becomes "Home", with the resolved home location's title
		// appended in parentheses when it resolves, e.g. "Home (City)"; an unknown plain id gives
		// an empty title.
		if (locationId.equalsIgnoreCase("#home")) {
			title = translate("Home");
			String resolvedHomeId = locationManager.resolveHomeId();
			String homeTitle = null;
			if (resolvedHomeId != null) {
				LocationInfo homeInfo = LocationInfoCollection.getOrNull(resolvedHomeId);
				if (homeInfo != null) {
					homeTitle = homeInfo.formatTitle();
				}
			}
			if (homeTitle != null) {
				title += " (" + homeTitle + ")";
			}
		}
		locationNameView.setText(title);
	}

	/**
	 * Re-renders the preview from scratch each time: it applies the controller's RemoteViews into
	 * a fresh view, sizes the holder, and replaces its only child.
	 */
	private void updatePreview () {
		ViewGroup previewHolder = (ViewGroup)activity.findViewById(R.id.preview_holder);
		ViewGroup preview = (ViewGroup)activity.findViewById(R.id.preview);

		RemoteViews remoteViews = this.widgetController.getRemoteViews();
		if (remoteViews == null) {
			throw new IllegalStateException("remoteViews is null");
		}
		WidgetHost widgetManager = AppContext.getInstance().getWidgetManager();
		int androidVersion = Build.VERSION.SDK_INT;

		WidgetSizeInfo sizeInfo = null;

		Bundle widgetOptions = AppWidgetManager.getInstance(activity).getAppWidgetOptions(appWidgetId);
		if(widgetOptions != null){
			sizeInfo = new WidgetSizeInfo(widgetOptions);
		}
		// Options that are missing or not valid, as for a widget not placed yet, fall back to the
		// widget type's default size.
		if (sizeInfo == null || !sizeInfo.isValid()) {
			// fall back to the default size of the widget type
			sizeInfo = widgetManager.getDefaultSizeInfo(activity, widgetType);
		}
		this.widgetController.setSizeInfo(sizeInfo);

		View view = remoteViews.apply(activity.getApplicationContext(), previewHolder);
		// Portrait uses minWidth by maxHeight and landscape uses maxWidth by minHeight, both
		// converted from dp to pixels.
		boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = DimensionUtils.dpToPx(activity, portrait ? sizeInfo.minWidth: sizeInfo.maxWidth);
		int height = DimensionUtils.dpToPx(activity, portrait ? sizeInfo.maxHeight: sizeInfo.minHeight);
		FrameLayout.LayoutParams previewLayoutParams = (FrameLayout.LayoutParams)previewHolder.getLayoutParams();
		previewLayoutParams.width = width;
		previewLayoutParams.height = height;
		previewHolder.setLayoutParams(previewLayoutParams);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)preview.getLayoutParams();
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		// The outer preview is the widget height plus the content margin on top and bottom, e.g.
		// 200 px with a 16 px margin gives 232 px.
		layoutParams.height = height + margin * 2;
		preview.setLayoutParams(layoutParams);

		previewHolder.removeAllViews();
		// On Android 12 and later the holder gets a mutated copy of the drawable, so the corner
		// radius set here does not change other users of that resource.
		if (androidVersion >= Build.VERSION_CODES.S) {
			// Rounded, clipped background like the system widget frame
			Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.transparent_rect);
			GradientDrawable gd = (GradientDrawable)Objects.requireNonNull(drawable).mutate();
			int radius = activity.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
			gd.setCornerRadius(radius);
			previewHolder.setBackground(gd);
			previewHolder.setClipToOutline(true);
		}
		previewHolder.addView(view);
	}

	private void setBackgroundColor (int color) {
		draftSettings.backgroundColor = color;

		appearanceController.setBackgroundColor(color);
		updatePreview();
	}

	private void setTextColor (int color) {
		draftSettings.textColor = color;

		appearanceController.setTextColor(color);
		updatePreview();
	}

	private void setupWidgetController() {
		// Must run only once per screen, because a second controller would stay subscribed and
		// never be disposed.
		Check.assertNull(this.widgetController, "Widget controller NOT null");

		ImageView previewBackground = (ImageView)activity.findViewById(R.id.preview_background);
		Drawable wallpaperDrawable = getWallpaperDrawable();
		if (wallpaperDrawable != null) {
			previewBackground.setImageDrawable(wallpaperDrawable);
		}

		WidgetHost widgetManager = AppContext.getInstance().getWidgetManager();

		WidgetEntry widgetEntry = draftSettings.getWidgetEntry(appWidgetId);
		// The controller renders the draft, not the saved config, so edits show up before saving;
		// interaction and auto update are off, and its change events redraw the preview.
		this.widgetController = widgetManager.createController(activity, widgetType, widgetEntry);
		this.widgetController.setConfig(this.draftSettings);
		this.widgetController.setInteractive(false);
		this.widgetController.setAutoUpdate(false);
		this.widgetController.onChange.add(e -> onWidgetEvent((Event) e));
		this.widgetController.setPreviewMode(true);
		this.widgetController.start();
		updatePreview();
	}

	/**
	 * Extras carry the widget id, the chosen location and the two switch states for
	 * WidgetHostActivity.
	 */
	private Intent createResultIntent() {
		Intent resultValue = new Intent();
		resultValue.setClass(activity, WidgetHostActivity.class);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.putExtra("selectedId", locationId);
		resultValue.putExtra("showControls", showControlsSwitch.isChecked());
		resultValue.putExtra("showLocation", showLocationSwitch.isChecked());
		return resultValue;
	}

	private void finishCreateWidget() {
		if (Logger.debugEnabled) Logger.log("createWidgetAndFinish(), widgetId=" + appWidgetId);
		// Settings are saved and the widget registered before the empty-id check, so a location id
		// that strips to empty throws only after the config has been written.
		saveSettings();
		if ("".equals(LocationId.stripGn(locationId))) {
			throw new IllegalArgumentException("locationId is an empty string");
		}
		// In resultOnly mode the caller's onFinish takes over, and the activity result and finish
		// are skipped.
		if (this.resultOnly) {
			this.onFinish.run();
			return;
		}
		AppContext.getInstance().getWidgetManager().registerWidget(widgetType, appWidgetId, locationId, showControlsSwitch.isChecked());

		activity.setResult(Activity.RESULT_OK, createResultIntent());
		activity.finish();
	}

	private void initControls () {
		// Edit mode always starts at "#home"; otherwise the draft entry's location is used, which
		// initViews has defaulted to "#home" for a new entry.
		locationId = "#home";
		if (!this.editMode){
			WidgetEntry entry = draftSettings.getWidgetEntry(appWidgetId);
			locationId = entry.locationId;
		}

		updateLocationTitle();

		WidgetConfig widgetConfig = AppContext.getInstance().getModel().getWidgetConfig();

		ViewUtils.setVisible(transparencySeekBar, widgetConfig.theme != ThemeType.THEME_DEVICE);
		// The seek bar stores transparency as a percentage, the inverse of alpha: alpha 0.75 gives
		// progress 25, and the listener maps 25 back to 1 - 0.25 = 0.75; the int cast truncates,
		// so 0.333 gives 66 and reads back as 0.66.
		transparencySeekBar.setProgress((int)((1 - widgetConfig.getBackgroundAlpha()) * 100));
		draftSettings.setBackgroundAlpha(widgetConfig.getBackgroundAlpha());

		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				draftSettings.setBackgroundAlpha(1 - seekBar.getProgress() / 100f);
				notifyWidgetChanged();
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch (SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch (SeekBar seekBar) {

			}
		});


		Button button = (Button) activity.findViewById(R.id.create_widget_button);
		button.setText(translate("OK"));
		// The label set here applies whenever the button is visible, and initViews shows the
		// button only in edit mode.
		if (resultOnly) {
			button.setText(translate("Create Widget"));
		}
		button.setOnClickListener(v -> onCreateButtonClicked(v));
	}

	/**
	 * Copies the screen state into the model's config: alpha and the show controls flag come from
	 * the controls themselves, and colors and theme come from the draft. It then notifies both
	 * controllers and registers the widget.
	 */
	private void saveSettings () {
		WidgetConfig widgetConfig = AppContext.getInstance().getModel().getWidgetConfig();
		widgetConfig.setBackgroundAlpha(1 - transparencySeekBar.getProgress() / 100f);

		widgetConfig.setIconKey(appearanceController.currentIconKey());
		widgetConfig.showControls = showControlsSwitch.isChecked();

		widgetConfig.backgroundColor = draftSettings.backgroundColor;
		widgetConfig.textColor = draftSettings.textColor;

		// Fields assigned above this check are already written to the model's config when it
		// throws.
		if (draftSettings.theme == ThemeType.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			throw new IllegalArgumentException("Old devices can not have DEVICE theme");
		}
		widgetConfig.theme = draftSettings.theme;
		widgetConfig.roundedCorners = draftSettings.roundedCorners;
		widgetConfig.boldFont = boldFontSwitch.isChecked();
		notifyWidgetChanged();
		notifyRegisteredController();
		AppContext.getInstance().getWidgetManager().registerWidget(widgetType, appWidgetId, locationId, showControlsSwitch.isChecked());
	}

	/**
	 * Any change event from the preview controller, such as loaded weather, triggers a full
	 * redraw.
	 */
	private void onWidgetEvent (Event e) {
		updatePreview();
	}

	private void onCreateButtonClicked (View view) {
		requestCreateWidget();
	}

	// ----------------EXTERNAL INTERFACE------------------------------//

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			// Code 2 is the request code startLocationPicker uses.
			case 2:
				String locationId = data.getStringExtra("locationId");
				Check.assertNotNull(locationId, "locationId null");
				onLocationSelected(locationId);
				break;
		}
	}

	public void onColorSelected (int id, int color) {

		notifyWidgetChanged();

		// Only the background_color id sets the background; any other id is treated as a text
		// color pick.
		if (id == R.id.background_color) {
			setBackgroundColor(color);
		} else {
			setTextColor(color);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Results for requests the helper did not start are ignored.
		if (!permissionHelper.isRequestPending(requestCode)) {
			return;
		}
		permissionHelper.handleResult(requestCode, permissions, grantResults);
	}

	/**
	 * Outside edit mode, settings are written straight away without passing through the create
	 * flow.
	 */
	public void saveIfNotEditing() {
		if (!editMode) {
			saveSettings();
		}
	}

	public void setStyleOptions (StyleOptions options) {
		this.styleOptions = options;
	}

	public void setEditMode (boolean editMode) {
		this.editMode = editMode;
	}

	public void setWidgetType (int widgetType) {
		this.widgetType = widgetType;
	}

	public void setResultOnly (boolean resultOnly) {
		this.resultOnly = resultOnly;
	}

	public void setAppWidgetId (int appWidgetId) {
		this.appWidgetId = appWidgetId;
	}


	public void onDestroy () {
		if (Logger.debugEnabled) Logger.log("WidgetConfigurationActivity.onDestroy()");
		// The preview controller is disposed and cleared first, which stops its change events from
		// calling updatePreview.
		if (widgetController != null) {
			widgetController.dispose();
			widgetController = null;
		}

		appearanceController.dispose();
		// forgetLoadedWallpaper releases the wallpaper the preview background loaded through
		// getDrawable.
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
		if (wallpaperManager != null) {
			wallpaperManager.forgetLoadedWallpaper();
		}

        permissionHelper.dispose();
        permissionHelper = null;
	}

	/**
	 * Must be called after the setters, because it reads styleOptions, resultOnly, editMode,
	 * widgetType and appWidgetId. The order inside matters: the seek bar and draft must exist
	 * before initControls, and initControls must run before setupWidgetController draws the first
	 * preview.
	 */
	public void initViews()
	{
		TextView locationTitleTextView = (TextView) activity.findViewById(R.id.location_title);
		locationTitleTextView.setText(translate("Location"));
		locationTitleTextView.setVisibility(resultOnly ? View.GONE : View.VISIBLE);
		locationNameView = activity.findViewById(R.id.location_name);
		locationNameView.setOnClickListener(v -> onLocationNameClicked(v));

		activity.findViewById(R.id.location_property).setVisibility(this.resultOnly ? View.GONE : View.VISIBLE);

		boldFontSwitch = activity.findViewById(R.id.bold_font);
		boldFontSwitch.setText(translate("Bold font"));

		showLocationSwitch = activity.findViewById(R.id.show_location);
		showLocationSwitch.setVisibility(styleOptions.hasLocationSwitch ? View.VISIBLE : View.GONE);
		if (!resultOnly) {
			showLocationSwitch.setText(translate("Show Location"));
			showLocationSwitch.setChecked(true);
		}

		showControlsSwitch = activity.findViewById(R.id.show_controls_switch);
		showControlsSwitch.setText(translate("Show controls"));
		showControlsSwitch.setVisibility(styleOptions.hasControlsSwitch ? View.VISIBLE : View.GONE);
		if (this.resultOnly) {
			showControlsSwitch.setVisibility(View.GONE);
		}

		TextView weatherIconsLabel = (TextView)activity.findViewById(R.id.weather_icons_label);
		weatherIconsLabel.setText(translate("Weather icons"));

		TextView themeTitle = (TextView)activity.findViewById(R.id.theme_label);
		themeTitle.setText(translate("Theme"));

		savedSettings = AppContext.getInstance().getModel().getWidgetConfig();
		WidgetEntry widgetEntry = savedSettings.getWidgetEntry(appWidgetId);
		// A widget with no saved entry gets a new one pointing at "#home", added only to the
		// draft.
		if (widgetEntry == null) {
			widgetEntry = new WidgetEntry(appWidgetId, widgetType, "#home");
		}

		// Set controls
		boldFontSwitch.setChecked(savedSettings.boldFont);
		boldFontSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
			onBoldFontChanged(buttonView, checked);
		});

		// The draft is a clone, so edits stay off the model's config until saveSettings copies
		// selected fields back.
		draftSettings = (WidgetConfig)savedSettings.clone();
		draftSettings.addWidgetEntry(widgetEntry);
		appearanceController.setDefaultConfig(savedSettings);
		appearanceController.setConfig(draftSettings);
		appearanceController.setCompactMode(isLocationWidgetType() || widgetType == 3);
		appearanceController.bindViews();

		// In edit mode the switch takes the global saved showControls value, except type 3 where
		// it is forced off, and the entry is updated to match; otherwise the entry's own flag is
		// used.
		if (editMode) {
			boolean checked = savedSettings.showControls;
			if (widgetType == 3) {
				checked = false;
			}
			showControlsSwitch.setChecked(checked);
			widgetEntry.setShowControls(checked);
		} else {
			showControlsSwitch.setChecked(widgetEntry.isShowControls());
		}

		showControlsSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
			onShowControlsChanged(buttonView, checked);
		});


		transparencySeekBar = (SeekBar)activity.findViewById(R.id.background_alpha_seekBar);
		appearanceController.setSelectedIcon(savedSettings.getIconKey());
		TextView transparencyLabel = (TextView) activity.findViewById(R.id.background_alpha_label);
		transparencyLabel.setText(translate("Transparency"));

		roundedCornersSwitch = (YoSwitch)activity.findViewById(R.id.rounded_corners);
		// On Android 12 and later the rounded corners switch is hidden and the setting is forced
		// on in both the saved config and the draft.
		boolean mandatoryRoundedCorners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
		ViewUtils.setVisible(roundedCornersSwitch, !mandatoryRoundedCorners);
		if (mandatoryRoundedCorners) {
			savedSettings.roundedCorners = true;
			draftSettings.roundedCorners = true;
		}
		roundedCornersSwitch.setChecked(savedSettings.roundedCorners);
		roundedCornersSwitch.setText(translate("Rounded corners"));

		roundedCornersSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
			onRoundedCornersChanged(buttonView, checked);
		});

		// The create button exists only in edit mode; otherwise saving goes through
		// saveIfNotEditing or finishCreateWidget.
		activity.findViewById(R.id.create_widget_button).setVisibility(editMode ? View.VISIBLE : View.GONE);
		initControls();
		setupWidgetController();
		appearanceController.iconPicker.add(this.iconListener);
		appearanceController.themePicker.add(this.themeListener);
		updateThemeControls(appearanceController.getCurrentTheme());
	}
}
