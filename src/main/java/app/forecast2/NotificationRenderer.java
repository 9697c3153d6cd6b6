package app.forecast2;

import actions.ItemIntentFactory;
import actions.ItemIntentSource;

import app.widget2.IconSetStyler;

import i18n.Strings;
import time.TimeUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.WeatherInterval;

/**
 * Draws the expanded view of the ongoing weather notification into RemoteViews: a row of days
 * (today and the days the forecast covers; a tap selects a day, or opens the forecast for today)
 * and, under it, the selected day's time bar of hours drawn by {@link ForecastTimeBarWidget}.
 * The current-weather block is added into the view's current_weather_section by the caller.
 */
public class NotificationRenderer {
    /** Accent of the notification's forecast (RGB, no alpha). */
    public static final int DEFAULT_ACCENT_COLOR = 0x1E88E5;

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context;
    private final Location location;
    private final Moment moment;
    private final TimeBarStyle style;
    private final ItemIntentFactory itemIntentFactory;
    private final ForecastTimeBarWidget timeBar;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private boolean freeLicense;
    private int width = -1;
    private int maxColumns = 8;
    private int layoutVariant;

    public NotificationRenderer(Context context, Location location, Moment moment, TimeBarStyle style,
                                ItemIntentFactory itemIntentFactory, ItemIntentSource itemIntentSource) {
        this.context = context;
        this.location = location;
        this.moment = moment;
        this.style = style;
        this.itemIntentFactory = itemIntentFactory;
        this.timeBar = new ForecastTimeBarWidget(context, moment, location, style, itemIntentSource);
    }

    public void setFreeLicense(boolean value) {
        this.freeLicense = value;
    }

    /** The width (px) the forecast may take. */
    public void setWidth(int value) {
        this.width = value;
    }

    /** The most days the day row shows. */
    public void setMaxColumns(int value) {
        this.maxColumns = value;
    }

    /** The position of the selected day in the day row; 0 is today. */
    public void setLayoutVariant(int value) {
        this.layoutVariant = value;
    }

    public RemoteViews createBigView() {
        RemoteViews view = new RemoteViews(context.getPackageName(), style.cellWidth);
        fillDays(view);
        timeBar.setWidth(width);
        timeBar.setTrialMode(freeLicense);
        timeBar.update(view);
        return view;
    }

    /**
     * One cell a day from today on, as many as fit the width and the forecast covers.
     */
    private void fillDays(RemoteViews view) {
        view.removeAllViews(R.id.forecast_row1);
        LocationInfo info = location.getInfo();
        if (info == null) return;
        float timeZone = info.getTimeZone();
        long today = TimeUtils.startOfDay(TimeUtils.localNow(timeZone));
        int columns = maxColumns;
        int cellWidth = 2 * context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        if (width > 0 && cellWidth > 0) {
            columns = Math.min(columns, Math.max(1, width / cellWidth));
        }
        ForecastWeather forecast = location.weather.forecast;
        for (int i = 0; i < columns; i++) {
            long day = today + i * DAY;
            WeatherInterval interval = forecast.findForecastIntervalForGmt(TimeUtils.localToGmt(day + DAY / 2, timeZone));
            if (i > 0 && interval == null) break;
            view.addView(R.id.forecast_row1, createDayCell(i, day, interval, info, timeZone));
        }
    }

    private RemoteViews createDayCell(int position, long day, WeatherInterval interval, LocationInfo info, float timeZone) {
        boolean isToday = position == 0;
        RemoteViews cell = new RemoteViews(context.getPackageName(), isToday ? style.cellHeight : style.iconSize);
        cell.setTextViewText(R.id.time, isToday ? Strings.translate("Today") : formatWeekday(day));
        boolean selected = position == layoutVariant;
        Integer color = selected ? Integer.valueOf(style.baseColor) : style.textColor;
        if (color != null) {
            cell.setTextColor(R.id.time, color);
            cell.setTextColor(R.id.t, color);
        }
        cell.setViewVisibility(R.id.i, 4);
        cell.setViewVisibility(R.id.t, 4);
        if (interval != null) {
            int icon = iconPicker.convertForDayTime(iconPicker.pickWeatherId(interval.getWeather()), false);
            cell.setViewVisibility(R.id.i, 0);
            IconSetStyler.INSTANCE.applyIconSet(cell, R.id.i, style.fontName, IconSetStyler.INSTANCE.getDefaultValue() + icon);
            float temperature = location.weather.forecast.findTemperatureForGmt(TimeUtils.localToGmt(day + DAY / 2, timeZone));
            if (!Float.isNaN(temperature)) {
                cell.setTextViewText(R.id.t, app.units.Localizer.formatValue("temperature", temperature, false) + "\u00b0");
                cell.setViewVisibility(R.id.t, 0);
            }
        }
        PendingIntent intent = itemIntentFactory.createItemIntent(position, isToday, info, day);
        cell.setOnClickPendingIntent(R.id.cell, intent);
        return cell;
    }

    private static String formatWeekday(long localDay) {
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(localDay));
    }
}
