/*
 * Renders the today cell of the forecast row. With the location visible it shows a header of
 * "Today", the location name and the date. Otherwise it shows "Today" with temperature and weather
 * icon, like a day cell. Background, selection tint, click intent and selector are then applied
 * over either form, using state inherited from DayCell.
 */
package app.forecast;

import app.device.DimensionUtils;

import app.widget.util.RemoteViewTint;

import app.widget2.IconSetStyler;

import i18n.Strings;

import android.widget.RemoteViews;

import yo.app.AppResources;

public class LiveDayCell extends DayCell {
	private String locationName;
	/**
	 * Caps the location name width in px when positive; buildForecast sets it from the layout's
	 * todayWidth.
	 */
	private int maxWidth;
	private boolean dateVisible;
	private boolean locationVisible;

	public LiveDayCell() {
	}

	@Override
	public RemoteViews createViews() {
		RemoteViews rv = new RemoteViews(context.getPackageName(), cellType);
		if (locationVisible) {
			fillHeader(rv);
		} else {
			bindDayViews(rv);
		}
		applyBackground(rv, selected);
		if (clickIntent != null) {
			rv.setOnClickPendingIntent(AppResources.id.day_container, clickIntent);
		}
		// Selected cells get selectedColor on the day view unless hidden.
		if (selected && !hidden) {
			RemoteViewTint.setBackgroundColor(rv, AppResources.id.day, selectedColor);
		}
		applySelector(rv);
		if (maxWidth > 0) {
			rv.setInt(AppResources.id.location_name, "setMaxWidth", maxWidth);
		}
		return rv;
	}

	protected void bindDayViews(RemoteViews rv) {
		// A slot below timeOffset dp switches the label and temperature to the smaller dayNameSize
		// and temperatureSize.
		boolean narrowView = slot < DimensionUtils.dpToPx(context, timeOffset);
		rv.setTextViewText(AppResources.id.today_name, Strings.translate("Today"));
		if (narrowView) {
			RemoteViewTint.setTextViewTextSizeDip(rv, AppResources.id.today_name, dayNameSize);
		}
		rv.setViewVisibility(AppResources.id.today_name, 0);
		applyTextColor(rv, AppResources.id.today_name);
		// The weekday name is removed (GONE) because "Today" takes its place.
		rv.setViewVisibility(AppResources.id.day_name, 8);
		rv.setTextViewText(AppResources.id.day_temperature, temperatureText);
		// Hidden cells keep the layout's own text color.
		if (!hidden) {
			rv.setTextColor(AppResources.id.day_temperature, defaultColor);
		}
		rv.setViewVisibility(AppResources.id.day_temperature, 0);
		if (narrowView) {
			RemoteViewTint.setTextViewTextSizeDip(rv, AppResources.id.day_temperature, temperatureSize);
		}
		boolean hasIcons = true;
		if (!showIcon) {
			hasIcons = false;
		}
		rv.setViewVisibility(AppResources.id.day_weather_icon, hasIcons ? 0 : 4);
		if (hasIcons) {
			IconSetStyler iconSetStyler = IconSetStyler.INSTANCE;
			// The icon value is the styler's default plus the offset picked for the weather.
			int iconValue = iconSetStyler.getDefaultValue() + iconOffset;
			iconSetStyler.applyIconSet(rv, AppResources.id.day_weather_icon, iconName, iconValue);
		}
	}

	private void fillHeader(RemoteViews rv) {
		rv.setTextViewText(AppResources.id.today_name, Strings.translate("Today"));
		rv.setViewVisibility(AppResources.id.today_name, 0);
		rv.setTextViewText(AppResources.id.location_name, locationName);
		rv.setViewVisibility(AppResources.id.location_name, locationVisible ? 0 : 8);
		// The date shows dayName, which fillDay set to the formatted current date when the
		// location is visible.
		rv.setViewVisibility(AppResources.id.today_date, dateVisible ? 0 : 8);
		if (dateVisible) {
			rv.setTextViewText(AppResources.id.today_date, dayName);
			applyTextColor(rv, AppResources.id.today_date);
		}
		if (!hidden) {
			rv.setTextColor(AppResources.id.location_name, defaultColor);
			rv.setTextColor(AppResources.id.today_name, defaultColor);
		}
	}

	public void setLocationName(String name) {
		locationName = name;
	}

	public void setMaxWidth(int width) {
		maxWidth = width;
	}

	public void setDateVisible(boolean isDateVisible) {
		dateVisible = isDateVisible;
	}

	public void setLocationVisible(boolean isLocationVisible) {
		locationVisible = isLocationVisible;
	}
}
