/*
 * Builds the RemoteViews tree of a forecast widget for one location and its moment. setSettings
 * must run before setSize and buildForecast, because padding, colors and layouts read settings.
 * setSize derives the usable width and height and decides whether the hourly time row and the
 * additional section fit. buildForecast then measures the layout and fills a live cell for today,
 * one DayCell per following day, an optional buttons cell and the time row controller. onReceive
 * and onLocationSelected move the shared Moment when a cell is tapped or a location is chosen.
 */
package app.forecast;

import actions.ClickListener;
import actions.ItemIntentFactory;
import actions.ItemIntentSource;

import app.host.startup.AppContext;
import app.host.startup.LocationEvent;

import system.AppHolder;

import app.device.DimensionUtils;

import app.bridge.BuildFlags;
import app.bridge.ErrorReporter;

import app.units.Localizer;

import app.forecast2.NotificationRenderer;

import util.Check;

import clockwidget.ClockSmallViewConfigurator;
import clockwidget.LayoutSizeAccumulator;
import clockwidget.WidestDigitProbe;

import rs.lib.mp.event.Signal;

import i18n.Strings;

import core.Logger;

import app.device.ThemeColors;

import time.TimeUtils;

import widget.InspectorWidgetBuilder;

import yo.app.AppResources;

import yo.widget.WidgetConfig;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rs.lib.mp.time.Moment;

import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;
import yo.widget.WidgetController;

public class ForecastWidgetController {
	/**
	 * Debug builds tag logs with the runtime class name; other builds use a fixed tag.
	 */
	private final String myLogTag = BuildFlags.debug ? getClass().getSimpleName() : "ForecastViewController";
	private final MomentModel model;
	private final Moment myMoment;
	private WidestDigitProbe temperatureFormatter;

	private final InspectorWidgetBuilder myDataBinder;
	private final WeatherIconPicker myIconPicker;
	private final Location myLocation;
	private Date myLastUpdate = new Date();
	private boolean myTimeRowVisible = true;
	private boolean myAdditionalVisible;
	private boolean compact;
	private WidgetSettings settings;
	public boolean bottomRounded;
	private ForecastLayout layout;
	private LayoutSizeAccumulator sizeAccumulator;
	/**
	 * Minimum height in dp for the time row; fitsWidth compares a height against it.
	 */
	public int minWidth = 115;
	/**
	 * Height in dp from which isNarrow picks the full-size layouts; fitsAdditional also needs more
	 * than wideThreshold + 70 dp, which is 212 dp by default.
	 */
	public int wideThreshold = 142;
	private boolean interactionEnabled = true;
	private ClockSmallViewConfigurator extraMeasurer;
	private boolean preview;
	private ClickListener clickHandler;
	public boolean showFooter = true;
	public boolean showAdditional = true;
	private ItemIntentFactory cellProvider;
	private List cells = new ArrayList();
	private int selectedDay;
	/**
	 * Starts at -1, so a first setSize with a real width never takes the early exit.
	 */
	private int myWidth = -1;
	private ForecastTimeController widgetLayout;
	private ItemIntentSource callback;
	private Context context = AppHolder.get().getContext();
	private boolean dimmed;
	/**
	 * Usable height in px after setSize removes the padding of shown sections; fillCell passes it
	 * to each cell as its slot.
	 */
	private int heightPx;

	public ForecastWidgetController(MomentModel momentModel) {
		model = momentModel;
		myMoment = momentModel.getMoment();
		myLocation = momentModel.getLocation();
		temperatureFormatter = new WidestDigitProbe(context);
		widgetLayout = new ForecastTimeController(myMoment, myLocation);
		myDataBinder = new InspectorWidgetBuilder(momentModel, myLocation);
		myIconPicker = new WeatherIconPicker();
		sizeAccumulator = new LayoutSizeAccumulator(AppHolder.get().getContext());
		extraMeasurer = new ClockSmallViewConfigurator(AppHolder.get().getContext());
	}


	public boolean setSize(int width, int height) {
		// Compares against the stored values, which the steps below may already have reduced by
		// the corner radius and section padding.
		if (myWidth == width && heightPx == height) return false;
		myWidth = width;
		heightPx = height;
		// On API 31+ twice the system widget inner radius is taken off the width, e.g. 400 px with
		// a 16 px radius leaves 368 px.
		if ((Build.VERSION.SDK_INT >= 31) && width > 0) {
			int pixelSize = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
			myWidth -= pixelSize * 2;
		}
		
		// A height of 0 (size unknown) counts as fitting, so the time row is shown by default.
		// Otherwise the height minus time padding must reach minWidth dp.
		myTimeRowVisible = fitsWidth(heightPx == 0 ? 0 : heightPx - calcPadding(true, false));
		// With a height of 0 the padded value is negative, so the additional section stays hidden.
		// Otherwise it needs the time row test to pass and a height above wideThreshold + 70 dp.
		myAdditionalVisible = fitsAdditional(heightPx - calcPadding(true, true));
		// Padding of the shown sections comes off heightPx, so isNarrow and the cells' slot work
		// with the remaining height.
		if (myTimeRowVisible) {
			heightPx -= calcPadding(true, false);
			if (myAdditionalVisible) {
				heightPx -= calcPadding(true, true);
			}
		}
		Logger.debug(myLogTag, "setSize: widthDp=%d, heightDp=%d, timeRowVisible=%b, myIsAdditionalSectionVisible=%b", DimensionUtils.pxToDp(context, width), DimensionUtils.pxToDp(context, height), Boolean.valueOf(myTimeRowVisible), Boolean.valueOf(myAdditionalVisible));
		return true;
	}

	private boolean fitsAdditional(int height) {
		return fitsWidth(height) && height > DimensionUtils.dpToPx(context, wideThreshold + 70);
	}

	/**
	 * Vertical padding in px: a 2 dp base, plus 4 dp under the device theme or in selector mode,
	 * doubled for the time section and tripled for the additional one. At density 2 with the extra
	 * padding, time gives (4+8)*2 = 24 px and additional 36 px; without it they give 8 px and 12
	 * px.
	 */
	private int calcPadding(boolean isTimeSection, boolean isAdditionalSection) {
		int result = DimensionUtils.dpToPx(context, 2);
		boolean isPaddingEnabled = settings.theme == WidgetConfig.ThemeType.THEME_DEVICE || WidgetController.selectorMode;
		int padding = isPaddingEnabled ? DimensionUtils.dpToPx(context, 4) : 0;
		if (isAdditionalSection) {
			return (result + padding) * 3;
		}
		return isTimeSection ? (result + padding) * 2 : result;
	}

	private boolean fitsWidth(int height) {
		int px = DimensionUtils.dpToPx(context, minWidth);
		// 0 means the size is not yet known and is treated as fitting.
		if (height == 0 || height >= px) return true;
		return false;
	}


	public int getMinHeight() {
		return DimensionUtils.dpToPx(context, 78);
	}

	public boolean isTimeRowVisible() {
		return myTimeRowVisible;
	}

	public void setSettings(WidgetSettings settings) {
		this.settings = settings;
	}

	/**
	 * Works out which cell layouts and widths fit myWidth and heightPx and stores them in a new
	 * ForecastLayout that buildForecast and the cells read. setSize and setSettings must have run
	 * first.
	 */
	private void measureLayout() {
		ForecastLayout layout = new ForecastLayout();
		sizeAccumulator.clear();
		// A smaller day cell's width is summed from an 8 dp margin, the icon, a sample temperature
		// and 2 dp.
		sizeAccumulator.addDpSize(8, 0, true);
		Resources resources = context.getResources();
		sizeAccumulator.addSize(resources.getDimensionPixelSize(AppResources.dimen.small_clock_widget_lower_day_cell_icon_size), 0, true);
		String widestDigit = temperatureFormatter.getWidestDigit();
		String twoDigits = widestDigit + widestDigit;
		// The sample uses the widest digit twice, with a leading plus or a trailing degree sign to
		// match formatTemperature; widest digit 8 gives "+88" or "88°".
		String tempSample = Localizer.getCurrent().showPlusSign() ? "+" + twoDigits : twoDigits + "°";
		sizeAccumulator.addText(resources.getDimensionPixelSize(AppResources.dimen.small_clock_widget_lower_day_cell_temperature_size), tempSample, true);
		sizeAccumulator.addDpSize(2, 0, true);
		int dayCellWidth = sizeAccumulator.getTotalWidth();
		int todayWidth = measureTodayWidth();
		
		int hDp = DimensionUtils.pxToDp(context, heightPx);
		int liveDayLayout = AppResources.layout.forecast_widget_live_day_cell_smaller;
		int dayLayout = AppResources.layout.forecast_widget_day_cell_smaller;
		int timeLayout = AppResources.layout.forecast_widget_time_cell_smaller;
		int timeCellWidth = resources.getDimensionPixelSize(AppResources.dimen.forecast_widget_narrow_view_time_cell_width);
		boolean isTimeRowVisible = myTimeRowVisible;
		// isNarrow is true for heights of at least wideThreshold dp or when there is no time row.
		// It then selects the full-size cell layouts and fixed cell widths in place of the smaller
		// ones.
		if (isNarrow(hDp)) {
			liveDayLayout = AppResources.layout.forecast_widget_live_day_cell;
			dayLayout = AppResources.layout.forecast_widget_day_cell;
			timeLayout = AppResources.layout.forecast_widget_time_cell;
			dayCellWidth = resources.getDimensionPixelSize(AppResources.dimen.forecast_cell_width);
			// On API 31+ the day cell takes the larger of icon plus half margin and the measured
			// date text.
			if (Build.VERSION.SDK_INT >= 31) {
				dayCellWidth = Math.max(resources.getDimensionPixelSize(AppResources.dimen.forecast_day_cell_icon_size) + resources.getDimensionPixelSize(AppResources.dimen.half_content_margin), measureDateWidth());
			}
			timeCellWidth = resources.getDimensionPixelSize(AppResources.dimen.forecast_time_cell_width);
		}
		// Without a time row the day layouts switch to their no-time-bar variants, whatever
		// isNarrow chose.
		if (!isTimeRowVisible) {
			liveDayLayout = AppResources.layout.forecast_widget_live_day_cell_no_time_bar;
			dayLayout = AppResources.layout.forecast_widget_day_cell_no_time_bar;
		}
		int width = myWidth;
		// Today is drawn by the live cell, so one day is dropped from the forecast count; when no
		// forecast days are known, 5 are assumed.
		int forecastDays = myLocation.weather.forecast.findForecastDayCount();
		if (forecastDays > 0) {
			forecastDays--;
		} else {
			forecastDays = 5;
		}
		// In compact mode without a time row, buildForecast appends a buttons cell, so its touch
		// width is reserved here.
		int config = compact && !isTimeRowVisible ? resources.getDimensionPixelSize(AppResources.dimen.widget_config_button_touch_width) : 0;
		// Counts the day cells that fit beside today, capped at the forecast days, plus one for
		// today. Width 600, today 100, no button, cell 100 and 6 days give min(5, 6) + 1 = 6.
		int cellCount = Math.min((width - todayWidth - config) / dayCellWidth, forecastDays) + 1;
		int btn = (isTimeRowVisible && widgetLayout.isShowBackground()) ?
				resources.getDimensionPixelSize(AppResources.dimen.widget_config_button_touch_width) : 0;
		// Time row columns are clamped to 3..9; 500 px at 50 px per cell gives 10, cut to 9.
		int columns = Math.max(Math.min((width - btn) / timeCellWidth, 9), 3);
		if (Logger.enabled) {
		}
		layout.columns = columns;
		int backgroundColor = 0xFF000000 | NotificationRenderer.DEFAULT_ACCENT_COLOR;
		layout.showTimeRow = true;
		// The light theme uses a fixed color. The custom theme derives one from the text color by
		// setting hue to 0 and raising saturation and value to at least 0.7.
		if (settings.theme == WidgetConfig.ThemeType.THEME_LIGHT) {
			backgroundColor = -5302016;
		} else if (settings.theme == WidgetConfig.ThemeType.THEME_CUSTOM) {
			float[] hsv = new float[3];
			Color.colorToHSV(settings.textColor, hsv);
			hsv[0] = 0.0f;
			hsv[1] = Math.max(hsv[1], 0.7f);
			hsv[2] = Math.max(hsv[2], 0.7f);
			backgroundColor = Color.HSVToColor(hsv);
		}
		layout.backgroundColor = backgroundColor;
		layout.layoutId = AppResources.layout.forecast_widget_layout;
		layout.liveDayLayoutId = liveDayLayout;
		layout.dayLayoutId = dayLayout;
		layout.rounded = true;
		layout.timeLayoutId = timeLayout;
		layout.dayCellWidth = dayCellWidth;
		// todayWidth is set only for the full-size layouts with a time row; otherwise
		// ForecastLayout keeps its own default.
		if (isNarrow(hDp) && isTimeRowVisible) {
			layout.todayWidth = todayWidth;
		}
		layout.cellCount = cellCount;
		this.layout = layout;
	}

	private boolean isNarrow(int hDp) {
		return hDp >= wideThreshold || !myTimeRowVisible;
	}


	/**
	 * Applies layout, size and theme settings to one day cell; index and count decide which
	 * corners are rounded.
	 */
	private void fillCell(boolean isLiveCell, int index, int count, DayCell cell) {
		boolean isSelected = (index == selectedDay && myTimeRowVisible);
		cell.setCellType(isLiveCell ? layout.liveDayLayoutId : layout.dayLayoutId);
		cell.setSlot(heightPx);
		// LiveDayCell compares the cell's slot with this many dp to shrink its text; 75 is used
		// only without a time row.
		int timeOffset = myTimeRowVisible ? -1 : 75;
		cell.setTimeOffset(timeOffset);
		cell.setSelectedColor(0);
		cell.setUseBackground(settings.configured);
		cell.defaultColor = settings.textColor;
		cell.iconName = settings.locationName;
		cell.setHighlightColor(layout.backgroundColor);
		// Uses the same condition as the rounded-corner drawables in setCellBackground.
		cell.setSelectorVisible(settings.roundedCorners && ((!myAdditionalVisible && showAdditional) || (bottomRounded && !myTimeRowVisible)));
		cell.setCurrent(layout.currentMarked);
		if (isLiveCell) {
			LiveDayCell live = (LiveDayCell) cell;
			live.setDateVisible(true);
			live.setLocationVisible(myTimeRowVisible);
		}
		// On a near-transparent background (alpha 0.02 or less) the flag is inverted except for a
		// selected live cell. An unselected day cell becomes true, a selected day cell false, and
		// a selected today stays true.
		isSelected = ((settings.backgroundAlpha <= 0.02f) && (!isLiveCell || !isSelected)) ? !isSelected : isSelected;
		applyColors(isSelected, cell);
		setCellBackground(cell, index, count);
	}

	/**
	 * The first cell rounds its left side and the last its right, rounding the top with a time row
	 * and the bottom when bottomRounded applies without one. In compact mode without a time row,
	 * size is cellCount + 1, so no day cell is last and the buttons cell ends the row.
	 */
	private void setCellBackground(DayCell cell, int index, int size) {
		int defaultResId = AppResources.drawable.widget_rect_background;
		if (settings.roundedCorners && (!myAdditionalVisible && showAdditional || bottomRounded && !myTimeRowVisible)) {
			if (index == 0) {
				defaultResId = myTimeRowVisible ? AppResources.drawable.widget_rect_background_left_top_rounded :
						(bottomRounded ? AppResources.drawable.widget_rect_background_left_bottom_rounded :
								AppResources.drawable.widget_rect_background_left_rounded);
			} else if (index == size - 1 && !compact) {
				defaultResId = myTimeRowVisible ? AppResources.drawable.widget_rect_background_right_top_rounded :
						(bottomRounded ? AppResources.drawable.widget_rect_background_right_bottom_rounded :
								AppResources.drawable.widget_rect_background_right_rounded);
			} else if (index == size - 1 && compact) {
				// Compact with a time row: there is no bottom-rounded variant here.
				defaultResId = myTimeRowVisible ? AppResources.drawable.widget_rect_background_right_top_rounded : AppResources.drawable.widget_rect_background_right_rounded;
			}
		}
		cell.iconResId = defaultResId;
	}

	/**
	 * Starts from the settings' alpha and accent color. With a time row outside selector mode,
	 * ThemeColors overrides both depending on whether the cell counts as current.
	 */
	private void applyColors(boolean isCurrentCell, WidgetCell cell) {
		cell.alpha = settings.backgroundAlpha;
		cell.textColor = settings.accentColor;
		if (myTimeRowVisible && !WidgetController.selectorMode) {
			ThemeColors.Colors colors = ThemeColors.forSettings(settings, isCurrentCell);
			cell.alpha = colors.alpha;
			cell.textColor = colors.textColor;
		}
	}

	/**
	 * Sets the day name, weekend highlight, temperature and click intent of one cell.
	 */
	private void fillDay(boolean isLiveCell, int index, long now, DayCell cell) {
		boolean isSelected = !myTimeRowVisible || index == selectedDay;
		BuildFlags flags = BuildFlags.INSTANCE;

		// 15:00 of the day at the given index
		long timeLong = TimeUtils.startOfLocalDay(now) + 54000000L + index * 86400000L;
		long time;

		// With a time row, today shows the current date and the location title, and its intent
		// gets time 0 in place of a day time.
		if (isLiveCell && myTimeRowVisible) {
			LiveDayCell live = (LiveDayCell) cell;
			cell.setDayName(formatDate(now));
			live.setLocationName(myLocation.getInfo().formatTitle());
			time = 0L;
		} else {
			cell.setDayName(formatDate(timeLong));
			time = timeLong;
		}

		// The weekend check uses the 15:00 time even for today.
		cell.setUseHighlightColor(myLocation.getInfo().isWeekend(timeLong));
		fillTemperature(isLiveCell, timeLong, cell);
		// Cells get a click intent only while interaction is enabled and a provider is set.
		if (interactionEnabled && cellProvider != null) {
			PendingIntent intent = cellProvider.createItemIntent(index, isSelected, myLocation.getInfo(), time);
			cell.setClickIntent(intent);
		}
	}

	private void fillAdditionalCell(WidgetCell cell) {
		// The buttons cell rounds only its top-right corner and is colored as a non-current cell.
		if (settings.roundedCorners) {
			cell.iconResId = AppResources.drawable.widget_rect_background_right_top_rounded;
		} else {
			cell.iconResId = AppResources.drawable.widget_rect_background;
		}
		cell.setUseBackground(settings.configured);
		applyColors(false, cell);
	}

	/**
	 * Fills the temperature text and icon offset from current weather for today, or from a
	 * forecast interval for later days. It returns early, leaving the cell untouched, when no
	 * interval covers the time or weather is missing.
	 */
	private void fillTemperature(boolean isToday, long forTime, DayCell cell) {
		YoNumber temperature;
		Location location = myLocation;
		float localTimeZoneOffset = location.getInfo().getTimeZone();
		MomentWeather weather;
		if (isToday) {
			weather = location.weather.current.weather;
			temperature = weather.temperature;
		} else {
			// 15:00 local time, expressed in GMT
			forTime = TimeUtils.startOfDay(forTime) + (long) ((15.0f - localTimeZoneOffset) * 3.6E06f);
			// E.g. with time zone +3: (15 - 3) h = 43,200,000 ms after the start of the day.
			WeatherInterval interval = location.weather.forecast.findForecastIntervalForGmt(forTime);
			if (interval == null) return;
			weather = interval.getWeather();
			// A fresh YoNumber is filled, so the interpolation below does not change the
			// forecast's own value.
			temperature = new YoNumber();
			temperature.setValue(weather.temperature.getValue());
			WeatherInterval next = location.weather.forecast.findForecastIntervalForGmt(interval.getEnd());
			if (next != null) {
				// Linear blend toward the next interval: for an interval 12:00–15:00 and forTime
				// 13:30, progress is 0.5.
				float progress = (float) (forTime - interval.getStart()) / (interval.getEnd() - interval.getStart());
				temperature.interpolate(next.getWeather().temperature, progress);
			}
		}

		if (!weather.have) return;
		// Preview shows a fixed 25.
		if (preview) {
			temperature = new YoNumber();
			temperature.setValue(25.0f);
		}
		String temperatureText = formatTemperature(temperature, weather.isExpired());
		// Expired weather gets the "?" text and a hidden icon.
		if (!weather.have || weather.isExpired()) {
			cell.setShowIcon(false);
		}
		cell.setTemperatureText(temperatureText);
		cell.iconOffset = myIconPicker.pickForDayTime(weather, false);
	}

	/**
	 * Returns "?" for expired weather, a set error or NaN, and reports NaN. The degree sign is
	 * appended only when the locale shows no plus sign, matching the sample in measureLayout.
	 */
	private String formatTemperature(YoNumber temp, boolean isExpired) {
		String text = "?";
		float value = temp.getValue();
		if (!isExpired && temp.error == null) {
			if (Float.isNaN(value)) {
				ErrorReporter.report(new IllegalStateException("temperature value is NaN"));
			} else {
				text = Localizer.formatValue("temperature", value, false);
				if (!Localizer.getCurrent().showPlusSign()) {
					text += "°";
				}
			}
		}
		return text;
	}

	/**
	 * Width of the today cell: the wider of the current date and the translated "Today", plus 6
	 * dp.
	 */
	private int measureTodayWidth() {
		sizeAccumulator.clear();
		sizeAccumulator.addText(context.getResources().getDimensionPixelSize(AppResources.dimen.forecast_live_cell_date_size), formatDate(myMoment.getLocalTime()), true);
		int dateWidth = sizeAccumulator.getTotalWidth();
		sizeAccumulator.clear();
		sizeAccumulator.addText(context.getResources().getDimensionPixelSize(AppResources.dimen.forecast_live_cell_date_size), Strings.translate("Today"), true);
		int todayWidth = sizeAccumulator.getTotalWidth();
		return DimensionUtils.dpToPx(context, 6) + Math.max(dateWidth, todayWidth);
	}

	/**
	 * Works like measureTodayWidth but compares the date with a three-character "+00" sample.
	 */
	private int measureDateWidth() {
		sizeAccumulator.clear();
		sizeAccumulator.addText(context.getResources().getDimensionPixelSize(AppResources.dimen.forecast_live_cell_date_size), formatDate(myMoment.getLocalTime()), true);
		int dateWidth = sizeAccumulator.getTotalWidth();
		sizeAccumulator.clear();
		sizeAccumulator.addText(context.getResources().getDimensionPixelSize(AppResources.dimen.forecast_live_cell_date_size), "+00", true);
		int sampleWidth = sizeAccumulator.getTotalWidth();
		return DimensionUtils.dpToPx(context, 6) + Math.max(dateWidth, sampleWidth);
	}

	/** The weekday and day of month of a local time, e.g. "Tue 15". */
	private String formatDate(long time) {
		String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEd");
		// Formatted at UTC offset, so the local-time milliseconds are not shifted again by a zone.
		return Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
		// Compact mode also turns on the time row's background, which makes measureLayout reserve
		// a button width.
		widgetLayout.setShowBackground(compact);
	}

	public void setCallback(ItemIntentSource callback) {
		this.callback = callback;
		widgetLayout.setItemProvider(callback);
	}

	public void stop() {
		updateTimer.clear();
	}

	public Signal updateTimer = new Signal();

	public RemoteViews createRemoteViews() {
		return buildForecast().createViews();
	}

	/**
	 * Builds a fresh container on each call; measureLayout runs first because every later step
	 * reads layout.
	 */
	public ForecastContainer buildForecast() {
		widgetLayout.setShowNowMarker(interactionEnabled);
		myDataBinder.setEnabled(interactionEnabled);
		ForecastContainer forecastContainer = new ForecastContainer();
		forecastContainer.clearCells();
		measureLayout();
		forecastContainer.setCellType(layout.layoutId);
		forecastContainer.setTimeBarVisible(myTimeRowVisible);
		if (myTimeRowVisible) {
			// The time row controller draws into the container only when the row is visible.
			widgetLayout.setContainer(forecastContainer);
		}
		myDataBinder.settings = settings;
		myDataBinder.styleSettings = layout;
		long now = myMoment.getLocalTime();
		cells.clear();
		for (int index = 0; index < layout.cellCount; index++) {
			boolean isToday = (index == 0);
			DayCell cell;
			if (isToday) {
				LiveDayCell liveDayCell = new LiveDayCell();
				liveDayCell.setMaxWidth(layout.todayWidth);
				cell = liveDayCell;
			} else {
				cell = new DayCell();
			}
			cell.setHidden(settings.theme == WidgetConfig.ThemeType.THEME_DEVICE);
			cell.setSelected(!myTimeRowVisible || index == selectedDay);
			// The count includes the buttons cell in compact mode without a time row, so corner
			// rounding leaves the last day cell square.
			fillCell(isToday, index, (compact && !myTimeRowVisible) ? layout.cellCount + 1 : layout.cellCount, cell);
			fillDay(isToday, index, now, cell);
			forecastContainer.addDayCell(cell);
		}
		if (compact && !myTimeRowVisible) {
			ButtonsWidgetCell buttonsWidgetCell = new ButtonsWidgetCell();
			buttonsWidgetCell.setHidden(settings.theme == WidgetConfig.ThemeType.THEME_DEVICE);
			fillAdditionalCell(buttonsWidgetCell);
			buttonsWidgetCell.setClickHandler(this.clickHandler);
			forecastContainer.addDayCell(buttonsWidgetCell);
		}
		if (myTimeRowVisible) {
			widgetLayout.setShowNowMarker(interactionEnabled);
			widgetLayout.setParams(layout);
			widgetLayout.setSettings(settings);

			boolean isTransparent = settings.backgroundAlpha <= 0.02f;
			boolean isFirstDaySelected = this.selectedDay == 0;
			// The now-time style is dropped only when the background is near transparent and a
			// later day is selected.
			widgetLayout.setUseNowTimeStyle(!isTransparent || isFirstDaySelected);
			widgetLayout.update();
		}
		// The additional section is built only when requested and when setSize found room for it.
		if (showFooter && myAdditionalVisible) {
			forecastContainer.setAdditionalCell(myDataBinder.build());
		}
		return forecastContainer;
	}

	/**
	 * Handles a cell tap intent, and ignores one without a locationId. Target 7 goes to the data
	 * binder. Otherwise a date selects that day, a time moves within the day, and neither returns
	 * to live.
	 */
	public void onReceive(Intent intent) {
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		int targetId = extras.getInt("extra_target_id");
		if (7 == targetId) {
			myDataBinder.onLocationIntent(intent);
			return;
		}

		String dateText = extras.getString("date");
		long date = TimeUtils.parseDate(dateText);
		String timeText = extras.getString("time");
		long time = TimeUtils.parseTime(timeText);
		String logMsg = "dateText=" + dateText + ", timeText=" + timeText;
		Logger.info(myLogTag, "onReceive: " + logMsg);
		Logger.info(myLogTag, "onReceive: date=" + date + ", localTime=" + time);
		Moment moment = this.myMoment;
		if (date != 0) {
			boolean differentDayFromExisting = TimeUtils.dayDifference(moment.getLocalTime(), date) != 0;
			// The day is reset only when it differs or the moment is not in day mode, so repeating
			// the same day tap keeps the day already set.
			if (differentDayFromExisting || !"day".equals(moment.mode)) {
				moment.setLocalDay(date);
			}
		} else if (time != 0) {
			moment.setLocalTime(time);
		} else if (!moment.isLive()) {
			moment.setLive();
		}
		// The location opens with the updated moment before moment.apply() and the model refresh.
		AppContext.getInstance().getLocationController().setLocation(locationId, moment);
		// apply commits the moment before the model is invalidated and reapplied.
		moment.apply();
		model.invalidateAll();
		model.apply();
	}

	/**
	 * A selection for another location returns this moment to live and applies it; a match copies
	 * the event's local time without applying.
	 */
	public void onLocationSelected(LocationEvent event) {
		Moment moment = model.getMoment();
		Location location = myLocation;
		if (!Check.areEqual(location.getId(), event.locationId) && !Check.areEqual(location.getResolvedId(), event.locationId)) {
			moment.setLive();
			moment.apply();
			return;
		}
		long localTime = event.moment.getLocalTime();
		moment.setLocalTime(localTime);
	}

	public void setClickHandler(ClickListener handler) {
		clickHandler = handler;
		widgetLayout.setClickHandler(handler);
	}

	public void setCellProvider(ItemIntentFactory cellProvider) {
		this.cellProvider = cellProvider;
	}


	private void log(String format, Object... args) {
		Logger.logFormat(this.myLogTag, format, args);
	}

	public void setInteractionEnabled(boolean enabled) {
		this.interactionEnabled = enabled;
		log("setInteractionEnabled: %b", enabled);
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}

	public void setSelectedDay(int selectedDay) {
		log("setSelectedDay: %d", selectedDay);
		this.selectedDay = selectedDay;
	}
}
