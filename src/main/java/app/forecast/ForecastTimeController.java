/*
 * Builds the time bar cells of a forecast widget for one location and moment. update refreshes the
 * current time and icon offset, then updateParams asks the timeline configurator for a layout.
 * That layout fixes the cell count, interval and start hour, each cell's GMT time, the now cell
 * and the now-marker cell. After an optional buttons cell, every cell is styled, filled with time,
 * temperature and icon, given a marker intent and appended to the container. setParams,
 * setSettings and setContainer must be called before update, which reads them with no null checks.
 * update only appends, so the container is cleared first when rebuilding.
 */
package app.forecast;

import java.util.ArrayList;
import java.util.List;

import astro.time.SolarCalculator;
import app.time.DateTimeFormats;
import app.time.TimeFormatter;
import time.TimeUtils;
import actions.ClickListener;
import actions.ItemIntentSource;
import app.device.ThemeColors;
import app.forecast2.ForecastTimeBarWidget;
import util.Check;
import app.units.Localizer;
import app.widget2.IconSetStyler;
import rs.lib.mp.time.Moment;
import core.Logger;
import yo.app.AppResources;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;

public class ForecastTimeController {
    private ItemIntentSource itemProvider;
    private TimeLineConfig layout;
    private ForecastLayout params;
    private ForecastContainer container;
    private ClickListener cellClickHandler;
    /**
     * Reconfigured on each update from the midday split, the live flag, the column count and the
     * current hour.
     */
    private ForecastTimeLineConfigurator timeline = new ForecastTimeLineConfigurator();
    private int iconOffset;
    /**
     * The cell holding the present time: -1 when the moment isn't live, and 0 before midday. Cells
     * below it are treated as past.
     */
    private int nowIndex;
    private boolean showNowMarker;
    private boolean useNowTimeStyle;
    private int cellCount;
    /**
     * One CellTime per cell, in GMT. applyPrecipitationTime may later move a cell's time.
     */
    private List cellMoments;
    /**
     * The cell that gets the now marker, found from the current time through cellIndexForTime; -1
     * when not live.
     */
    private int nowMarkerIndex;
    private WidgetSettings settings;
    /**
     * Holds the layout's start hour. cellIndexForTime spreads the remaining hours of the day from
     * it.
     */
    private long cellDuration;
    private final Location location;
    private final Moment moment;
    private boolean showBackground;
    private final WeatherIconPicker iconPicker;
    private final SolarCalculator sunCalc;
    /**
     * Picks the forecast interval for each cell. It gets its data through the provider set in the
     * constructor.
     */
    private WeatherIntervalPicker weatherIntervalCache;
    private long currentTime;
    private boolean preview = false;

    public ForecastTimeController(Moment moment, Location location) {
        weatherIntervalCache = new WeatherIntervalPicker();

        this.moment = moment;
        this.location = location;
        iconPicker = new WeatherIconPicker();
        sunCalc = new SolarCalculator();
        // The picker asks the location's forecast for intervals between two times.
        weatherIntervalCache.setWeatherIntervalsProvider((start, end) -> queryForecastIntervals(start, end));
    }

    /**
     * Must run before any cell is filled, since every other method reads cellCount, cellMoments,
     * nowIndex and nowMarkerIndex set here.
     */
    private void updateParams() {
        cellCount = 0;
        cellDuration = 0L;
        long localTime = TimeUtils.localTime(location.getInfo().getTimeZone());

        timeline.splitHour = getMiddayHour();
        timeline.setToday(moment.isLive());
        timeline.setMaxCellCount(params.columns);

        // Rounding can reach 24, for example 23.6 rounds to 24, so it is clamped to 23 to stay a
        // valid hour.
        int nowHour = Math.round(TimeUtils.hourFraction(localTime));
        if (nowHour == 24) {
            nowHour = 23;
        }

        timeline.setNowHour(nowHour);

        layout = timeline.buildConfig();
        if (Logger.enabled) {
            Logger.log("ForecastTimeViewController",
                    "updateParams: maxCellCount=%d, cellCount=%d",
                    timeline.getMaxCellCount(),
                    layout.getCellCount());
        }
        // The layout may never produce more cells than the widget has columns, and a zero interval
        // would break the division for nowIndex.
        Check.checkTrue(layout.getCellCount() <= params.columns, "Cell count can't be grater than max");
        cellCount = layout.getCellCount();
        int cellInterval = layout.getInterval();
        cellDuration = layout.getStartHour();
        Check.checkFalse(cellInterval == 0, "Not initilized");

        // Built before nowMarkerIndex is computed, because cellIndexForTime reads
        // cellMoments.size().
        cellMoments = new ArrayList(cellCount);
        for (int i = 0; i < cellCount; i++) {
            cellMoments.add(new CellTime(cellTime(i)));
        }

        nowIndex = -1;
        if (moment.isLive()) {
            long midnight = TimeUtils.localTime(moment.getTimeZone());
            int currentHour = TimeUtils.hourOfDay(midnight);
            nowIndex = 0;
            // After midday, the index counts whole intervals since 12: at 15.5 with an interval of
            // 3, (15.5 - 12) / 3 = 1.17 becomes cell 1.
            if (currentHour >= getMiddayHour()) {
                float timeFraction = TimeUtils.hourFraction(midnight);
                nowIndex = (int) ((timeFraction - getMiddayHour()) / cellInterval);
            }
        }

        nowMarkerIndex = -1;
        if (moment.isLive()) {
            float middayHourFraction = TimeUtils.hourFraction(currentTime);
            nowMarkerIndex = cellIndexForTime(middayHourFraction);
        }
    }

    /**
     * Later rules win. The theme colours come first, selector mode then uses the background alpha
     * and background colour, and the now marker overrides both with alpha 0.8 and a fixed colour.
     */
    private void applyColors(boolean nowMarker, WidgetCell widgetCell) {
        ThemeColors.Colors colorEntry = ThemeColors.forSettings(settings, useNowTimeStyle);
        widgetCell.alpha = colorEntry.alpha;
        widgetCell.textColor = colorEntry.textColor;
        if (WidgetController.selectorMode) {
            widgetCell.alpha = settings.backgroundAlpha;
            widgetCell.textColor = settings.accentColor;
        }
        if (nowMarker) {
            widgetCell.alpha = 0.8f;
            widgetCell.textColor = 0x117EB1;
        }
    }

    /**
     * Cells after the now cell pass their local time. The last cell's time is pushed 23.983334
     * hours (23 h 59 min) further. The now cell and earlier cells pass 0.
     */
    private void applyItemMarker(ForecastCell forecastCell, int index) {
        long stamp = 0;
        if (index > nowIndex) {
            stamp = TimeUtils.toLocalTime(
                    ((CellTime) cellMoments.get(index)).time,
                    location.getInfo().getTimeZone());
            if (index == cellCount - 1) {
                stamp = TimeUtils.addHours(stamp, 23.983334F);
            }
        }
        // The marker goes to nowMarkerIndex. It falls back to the now cell only when
        // nowMarkerIndex is -1. With nowIndex 1 and nowMarkerIndex 3, cell 3 is marked and cell 1
        // is not.
        boolean nowMarker = true;
        if (!(index == nowIndex && nowMarkerIndex == -1)) {
            if (index == nowMarkerIndex) {
                nowMarker = true;
            }
            else {
                nowMarker = false;
            }
        }
        // Without an item provider, the cell keeps no click intent.
        if (itemProvider != null) {
            forecastCell.clickIntent = itemProvider.createIntent(index,
                    nowMarker,
                    location.getInfo(),
                    stamp);
        }
    }

    /**
     * Only a cell after nowIndex can carry the marker colours. This mirrors the selection in
     * applyItemMarker.
     */
    private void applyCellStyle(int index, ForecastCell forecastCell) {
        forecastCell.useBackground = settings.configured;
        boolean nowMarker = false;
        if (index > nowIndex) {
            nowMarker = nowMarkerIndex == index;
        }
        applyColors(nowMarker, forecastCell);
        forecastCell.emptyAccented = nowMarker;
        int iconId = AppResources.drawable.widget_rect_background;
        boolean roundedCorners = settings.roundedCorners;
        // The first cell rounds its bottom-left corner only when no buttons cell precedes it,
        // because update puts the buttons cell first when showBackground is set.
        if (roundedCorners && index == 0 && !showBackground) {
            iconId = AppResources.drawable.widget_rect_background_left_bottom_rounded;
        }
        else if (roundedCorners && index == cellCount - 1) {
            iconId = AppResources.drawable.widget_rect_background_right_bottom_rounded;
        }
        forecastCell.iconResource = iconId;
        forecastCell.setCellType(params.timeLayoutId);

        boolean deviceTheme = settings.theme == WidgetConfig.ThemeType.THEME_DEVICE;
        if (deviceTheme) {
            forecastCell.timeAccented = nowIndex == index;
        }

        // Outside the device theme, the time colour is textColor's RGB under a computed alpha
        // byte. Background alpha 0.3 gives round(0.7 * 255) = 179, alpha 0.05 is capped at 0.9 and
        // gives 230, and anything above 0.4 gives 128.
        if (!deviceTheme) {
            forecastCell.tempColor = settings.textColor;

            float alpha = ThemeColors.forSettings(settings, useNowTimeStyle).alpha;
            int threshold = (alpha <= 0.4F) ? Math.round(Math.min(1.0F - alpha, 0.9F) * 255.0F) : 128;
            forecastCell.timeColor = (threshold << 24) | (settings.textColor & 0xFFFFFF);
        }

        // locationName holds the icon style that WidgetSettings reads from the config.
        forecastCell.iconName = settings.locationName;
    }

    /**
     * Gives the buttons cell the left-bottom rounded background when corners are rounded, because
     * it sits first in the row.
     */
    private void applyHighlightStyle(WidgetCell widgetCell) {
        WidgetSettings settings2 = settings;
        if (settings2.roundedCorners) {
            widgetCell.iconResId = AppResources.drawable.widget_rect_background_left_bottom_rounded;
        }
        else {
            widgetCell.iconResId = AppResources.drawable.widget_rect_background;
        }
        widgetCell.setUseBackground(settings2.configured);
        ThemeColors.Colors entry = ThemeColors.forSettings(settings, true);
        widgetCell.alpha = entry.alpha;
        widgetCell.textColor = entry.textColor;
        applyColors(false, widgetCell);
    }

    /**
     * Returns -1 for a missing weather id, and otherwise the picker's icon index for day or night.
     */
    private int getIconOffset(String weatherId, boolean night) {
        if (weatherId == null) {
            return -1;
        }
        return iconPicker.convertForDayTime(weatherId, night);
    }

    /**
     * Formats an hour of the current day. In 24-hour mode, 24.0 becomes "24:00" instead of the
     * next day's midnight. In 12-hour mode, a stamp at hour 0 gets the hour followed by the AM/PM
     * marker.
     */
    private String formatTime(float hourFraction) {
        TimeFormatter formatter = DateTimeFormats.getFormatter();
        long stamp = TimeUtils.addHours(TimeUtils.startOfDay(currentTime), hourFraction);
        String label = formatter.format(stamp, false, true);
        if (formatter.is24Hour()) {
            if (hourFraction == 24.0F) {
                label = "24:00";
            }
        }
        else {
            int i = TimeUtils.hourOfDay(stamp);
            if (TimeUtils.hourOfDay(stamp) == 0) {
                String h = formatter.formatHour(stamp);
                if (i < 12) {
                    label = h + " " + formatter.amPm(stamp);
                }
                else {
                    label = h + ":00";
                }
            }
        }
        return label;
    }

    /**
     * A degree sign is appended only when the locale's format shows no plus sign.
     */
    private String formatTemperature(float temp) {
        String label = Localizer.formatValue("temperature", temp, false);
        if (!Localizer.getCurrent().showPlusSign()) {
            label = label + "°";
        }
        return label;
    }

    /**
     * Takes the cell's hour from the time bar widget and counts it from the start of the current
     * day. It then converts that local time to GMT with the location's zone.
     */
    private long cellTime(int index) {
        float earthTimeZone = location.getInfo().getTimeZone();
        long today = TimeUtils.startOfDay(currentTime);
        TimeLineConfig space = layout;
        float rel = ForecastTimeBarWidget.computeHourFraction(
                index,
                space,
                moment.isLive(),
                location.getInfo());
        float hour = rel;
        // The last cell is pinned to 23.99 so it stays on the same day.
        if (index == cellCount - 1) {
            hour = 23.99F;
        }
        return TimeUtils.toGmtTime(TimeUtils.addHours(today, hour), earthTimeZone);
    }

    // Maps an hour of the day to the index of the cell covering it.
    private int cellIndexForTime(float time) {
        // From 23.983334 on, the time always maps to the last cell.
        if (time >= 23.983334F) {
            return cellCount - 1;
        }
        // Not live: the day is spread evenly over the cells. Hour 12 with 9 cells gives 0.5 * 8 =
        // 4.
        if (!moment.isLive()) {
            return (int) ((time / 24.0F) * (cellCount - 1));
        }
        // Live: times before a start hour at or below midday fall in cell 0.
        long n = cellDuration;
        if (time < n && n <= getMiddayHour()) {
            return 0;
        }
        // The rest of the day after the start hour is spread over the cells after firstCellIndex.
        // With start 6, hour 15, 9 cells and nowIndex 1: fraction 9 / 18 = 0.5 and first cell 2,
        // so (9 - 1 - 2) * 0.5 + 2 = 5.
        float fraction = (time - cellDuration) / (24.0F - cellDuration);
        int firstCellIndex = 1;
        if (time > getMiddayHour()) {
            firstCellIndex = nowIndex + 1;
        }
        return (int) ((cellMoments.size() - 1 - firstCellIndex) * fraction) + firstCellIndex;
    }

    private int getMiddayHour() {
        return 12;
    }

    /**
     * The live now cell shows the current temperature, or nothing if that reading has expired.
     * Later cells, or all cells when not live, use the forecast at the cell's GMT time. Past cells
     * stay NaN and return null.
     */
    private String getTemperatureText(int index) {
        float f = Float.NaN;
        if (moment.isLive() && index == nowIndex) {
            MomentWeather weather = location.weather.current.weather;
            f = weather.temperature.getValue();
            if (weather.isExpired()) {
                f = Float.NaN;
            }
        }
        else if (!moment.isLive() || index >= nowIndex) {
            f = location.weather.forecast.findTemperatureForGmt(((CellTime) cellMoments.get(index)).time);
        }

        if (Float.isNaN(f)) {
            return null;
        }
        else {
            return preview ? "+25" : formatTemperature(f);
        }
    }

    /**
     * The now cell shows a dot. Cells before it show an empty label, except when the now cell is
     * 0. Other cells show their local time in short form.
     */
    private CharSequence formatTimeLabel(int index) {
        CharSequence timeLabel = null;
        if (index >= nowIndex || index <= 0) {
            if (index == nowIndex) {
                timeLabel = "●";
            }
            else if (index == 0 && index < nowIndex) {
                timeLabel = "";
            }

            if (timeLabel == null) {
                long timestamp = ((CellTime) cellMoments.get(index)).time;
                float earthTimeZone = location.getInfo().getTimeZone();
                long localTime = TimeUtils.toLocalTime(timestamp, earthTimeZone);
                TimeFormatter formatter = DateTimeFormats.getFormatter();

                long hourOfDay = TimeUtils.hourOfDay(localTime);
                // A last cell at hour 23 reads "24:00" in 24-hour mode. In 12-hour mode it shows
                // the next full hour, so 23:59 becomes the start of 23:00 plus one hour.
                if (index == cellCount - 1 && hourOfDay == 0x17L) {
                    if (formatter.is24Hour()) {
                        timeLabel = "24:00";
                    }
                    else {
                        localTime = TimeUtils.startOfHour(localTime) + 3600000L;
                        timeLabel = formatter.formatShort(localTime);
                    }
                }
                else {
                    timeLabel = formatter.formatShort(localTime);
                }
            }

            return timeLabel;
        }
        else {
            return "";
        }
    }

    /**
     * Night means the sun's altitude at the location is below zero at the cell's time.
     */
    private boolean isNight(int index) {
        LocationInfo info = location.getInfo();
        sunCalc.setTime(((CellTime) cellMoments.get(index)).time);
        return sunCalc.getSunPosition(info.getEarthPosition()).altitude < 0.0D;
    }

    private List queryForecastIntervals(Long start, Long end) {
        return location.weather.forecast.findForecastIntervals(start, end);
    }

    // Shows the start of rain or hail in the cell instead of its regular time.
    private void applyPrecipitationTime(int index, ForecastCell forecastCell) {
        CharSequence time = formatTimeLabel(index);
        forecastCell.timeText = time;

        // Only future cells other than the last qualify. When the interval at the cell has rain or
        // hail starting after the cell's time, that start replaces the cell time and label: a cell
        // at 15:00 with rain from 16:30 shows 16:30.
        if (index > nowIndex && index != cellCount - 1) {
            long timestamp = ((CellTime) cellMoments.get(index)).time;

            WeatherInterval i = getInterval(index);
            if (i == null) {
                return;
            }
            MomentWeather weather = i.getWeather();
            if (!weather.sky.precipitation.isRain() && !weather.sky.precipitation.isHail()) {
                return;
            }
            long start = i.getStart();
            if (start <= timestamp) {
                return;
            }
            // Stored back into cellMoments, so the temperature, icon and marker lookups made after
            // this use the rain start.
            cellMoments.set(index, new CellTime(start));
            float earthTimeZone = location.getInfo().getTimeZone();
            long localTime = TimeUtils.toLocalTime(start, earthTimeZone);
            time = formatTime(TimeUtils.hourFraction(localTime));
            forecastCell.timeText = time;
        }
    }

    private void applyIconId(ForecastCell cell, int index) {
        // The local nowIndex shadows the field and only flags the now cell, as 1 for yes and 0 for
        // no.
        int nowIndex = 0;
        if (index == this.nowIndex) {
            nowIndex = 1;
        }
        if (index < this.nowIndex) {
            return;
        }
        boolean night = isNight(index);
        String weatherId;
        // The live now cell takes its icon from current weather; other cells take it from their
        // forecast interval and get no icon without one.
        if (moment.isLive() && nowIndex != 0) {
            weatherId = iconPicker.pickWeatherId(location.weather.current.weather);
        }
        else {
            WeatherInterval interval = getInterval(index);
            if (interval == null) {
                return;
            }
            weatherId = iconPicker.pickWeatherId(interval.getWeather());
        }
        if (weatherId == null) {
            return;
        }

        int offset = getIconOffset(weatherId, night);
        // iconOffset is the icon set's default value, read at the start of update.
        cell.iconLevel = offset + iconOffset;
    }

    private WeatherInterval getInterval(int index) {
        return weatherIntervalCache.pickIntervalForCell(cellMoments, index);
    }

    /**
     * Cells before now keep no data. applyPrecipitationTime runs first because it can move the
     * cell time that the other two read.
     */
    private void applyCell(int index, ForecastCell cell) {
        if (index < nowIndex) {
            return;
        }
        applyPrecipitationTime(index, cell);
        cell.tempText = getTemperatureText(index);
        applyIconId(cell, index);
    }

    public void setParams(ForecastLayout forecastLayout) {
        params = forecastLayout;
    }

    /**
     * The buttons cell, when shown, is appended before the forecast cells, which then fill in
     * index order. Every call appends new cells.
     */
    public void update() {
        iconOffset = IconSetStyler.INSTANCE.getDefaultValue();
        currentTime = moment.getLocalTime();
        updateParams();
        if (showBackground) {
            ButtonsWidgetCell cell = new ButtonsWidgetCell();
            cell.setHidden(settings.theme == WidgetConfig.ThemeType.THEME_DEVICE);
            applyHighlightStyle(cell);
            cell.setClickHandler(cellClickHandler);
            container.addTimeBarCell(cell);
        }

        for (int i = 0; i < cellCount; i++) {
            ForecastCell cell = new ForecastCell();
            cell.emptyCell = settings.theme == WidgetConfig.ThemeType.THEME_DEVICE;
            applyCellStyle(i, cell);
            applyCell(i, cell);
            // Marker intents are only attached from the now cell on, and only when showNowMarker
            // is set.
            if (i >= nowIndex && showNowMarker) {
                applyItemMarker(cell, i);
            }

            container.addTimeBarCell(cell);
        }
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public void setContainer(ForecastContainer forecastContainer) {
        container = forecastContainer;
    }

    public void setClickHandler(ClickListener clickHandler) {
        cellClickHandler = clickHandler;
    }

    public void setShowNowMarker(boolean show) {
        showNowMarker = show;
    }

    public void setUseNowTimeStyle(boolean use) {
        useNowTimeStyle = use;
    }

    public void setShowBackground(boolean show) {
        showBackground = show;
    }

    public void setItemProvider(ItemIntentSource provider) {
        itemProvider = provider;
    }

    public void setSettings(WidgetSettings widgetSettings) {
        settings = widgetSettings;
    }
}
