/*
 * Fills a RemoteViews row with one cell per forecast time slot. Each cell shows a time label, a
 * weather icon, a temperature, an optional sky-colored background and a tap intent. update drives
 * the work: it stamps currentTime from the moment, lays out the cells with
 * ForecastTimeLineConfigurator, builds each cell's views, applies the icons, and shows or hides a
 * trial offer. The cells array, the cellTimes list, cellLayout and nowIndex are shared state,
 * rebuilt on each update and read by the per-cell helpers. Weather comes from the Location's
 * current weather and forecast, and day or night comes from a solar calculation at each cell's
 * time.
 */
package app.forecast2;

import actions.ItemIntentSource;

import app.forecast.CellTime;
import app.forecast.ForecastTimeLineConfigurator;
import app.forecast.TimeLineConfig;
import app.forecast.WeatherIntervalPicker;

import app.device.ContextUtils;
import app.device.PendingIntentUtils;
import app.device.ThemeColors;

import core.Logger;
import i18n.Strings;
import subscription.SubscriptionNavigator;
import notification.NotificationOptions;
import app.time.TimeFormats;
import app.time.TimeFormatter;
import time.TimeUtils;
import app.units.Localizer;
import app.widget.util.RemoteViewTint;
import app.widget2.IconSetStyler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import astro.time.SolarCalculator;

import rs.lib.mp.time.Moment;

import yo.app.AppResources;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.icon.WeatherIcon;

/**
 * Writes into a RemoteViews supplied by the caller on each update call and keeps per-cell state
 * between the steps of that call.
 */
public class ForecastTimeBarWidget {
    public static String TAG = "ForecastTimeBarView";
    private Context context;
    private TimeBarStyle settings;
    private Location location;
    private Moment moment;
    /**
     * Index of the cell matching the live moment, from updateCurrentIndex; it is -1 when the
     * moment is not live.
     */
    private int currentIndex = -1;
    /**
     * Index of the cell that stands for now on today's bar; cells before it are past. It stays -1
     * when the moment is not today.
     */
    private int nowIndex = -1;
    private CellState[] cells;
    private int iconBaseId;
    private SolarCalculator sunPosition;
    private WeatherIntervalPicker intervalFinder;
    private List cellTimes;
    private ItemIntentSource intentFactory;
    private int hoursPerDay = -1;
    private boolean showLabels = true;
    private boolean isEnabled = true;
    /**
     * Bar width in pixels, set through setWidth before update; while it stays -1, the width-based
     * cell limit comes out as zero or less.
     */
    private int widthPx = -1;
    private WeatherIconPicker iconPicker;
    private boolean trialMode;
    private boolean hasCurrentCell;
    private ThemeColors dynamicColors;
    private boolean showWeatherBg;
    /**
     * GMT time of the moment, set at the start of update and used to find the local day start for
     * cell times and tap targets.
     */
    private long currentTime;

    public ForecastTimeBarWidget(Context context, Moment moment, Location location, TimeBarStyle settings, ItemIntentSource intentFactory) {
        this.context = context;
        this.moment = moment;
        this.location = location;
        this.sunPosition = new SolarCalculator();
        this.intervalFinder = new WeatherIntervalPicker();
        // The picker asks for forecast intervals over a time range and gets them from this
        // location's forecast through findIntervals.
        this.intervalFinder.setWeatherIntervalsProvider((start, end) -> findIntervals(start, end));

        this.intentFactory = intentFactory;

        this.iconPicker = new WeatherIconPicker();

        this.settings = settings;

    }

    /**
     * Runs after every cell has been added, because it needs each cell's views from addCell and
     * its iconId from updateIcon. Cells without views or with iconId -1 are skipped, and nothing
     * is shown while the bar is hidden by trial mode.
     */
    private void updateIcons() {
        if (!isVisible()) {
            return;
        }

        String iconFont = this.settings.fontName;
        for (int i = 0; i < this.cells.length; i++) {
            CellState cell = this.cells[i];
            int iconId = cell.iconId;
            boolean hasIcon = iconId != -1;
            RemoteViews views = cell.views;
            if (views == null || !hasIcon) {
                continue;
            }

            views.setViewVisibility(AppResources.id.i, 0);
            IconSetStyler.INSTANCE.applyIconSet(views, AppResources.id.i, iconFont, iconId);
            // Alpha in 0..1 becomes 0..255; for example 0.5 gives 127 after the cast truncates
            // 127.5.
            RemoteViewTint.setAlpha(views, AppResources.id.i, (int) (cell.alpha * 255));
        }
    }

    /**
     * Rebuilds the cell layout, the cells array and cellTimes from the bar width, the current
     * local hour and whether the moment is today. currentTime must already be set, because
     * getTimeMillis reads it.
     */
    private void buildCells() {
        nowIndex = -1;
        float timeZone = this.moment.getTimeZone();
        long startOfDay = TimeUtils.localNow(timeZone);
        long startOfDayHour = TimeUtils.getHour(startOfDay);
        int cellWidth = context.getResources().getDimensionPixelSize(AppResources.dimen.forecast_time_cell_width);
        // The width limits the count, with 9 as the most: a 600 px bar with 80 px cells gives 7.
        int maxCellCount = Math.min(9, widthPx / cellWidth);
        ForecastTimeLineConfigurator timeLineConfig = new ForecastTimeLineConfigurator();
        timeLineConfig.setMaxCellCount(maxCellCount);
        int startHour = Math.round(TimeUtils.getHours(startOfDay));
        // Rounding can yield 24 late in the evening (23.6 rounds to 24), so the value is clamped
        // to 23 for the configurator.
        timeLineConfig.setNowHour(startHour == 24 ? 23 : startHour);
        timeLineConfig.setToday(this.moment.isToday());
        timeLineConfig.splitHour = getHoursPerDay();
        // cellLayout has to be assigned here, before the loop below, because getTimeMillis reads
        // it.
        TimeLineConfig config = this.cellLayout = timeLineConfig.buildConfig();
        int cellWidthHours = config.getStepHours();
        if (this.moment.isToday()) {
            this.nowIndex = 0;
            // After the 12-hour split the now cell moves right by whole steps: at 18.5 h with
            // 3-hour steps, (18.5 - 12) / 3 = 2.17, so nowIndex is 2.
            if (startOfDayHour > getHoursPerDay()) {
                this.nowIndex = (int) ((TimeUtils.getHours(startOfDay) - getHoursPerDay()) / cellWidthHours);
            }
        }

        this.cells = new CellState[config.getCellCount()];
        this.cellTimes = new ArrayList(this.cells.length);
        CellState cell;
        for (int i = 0, n = this.cells.length; i < n; i++) {
            cell = new CellState();
            long gmtTime = getTimeMillis(i);
            cellTimes.add(new CellTime(gmtTime));
            // The label hour is the cell's GMT time converted back to local time; updateIcon may
            // move it later.
            cell.hourFraction = TimeUtils.getHour(TimeUtils.gmtToLocal(gmtTime, timeZone));
            this.cells[i] = cell;
        }
    }

    private void updateCurrentIndex() {
        this.currentIndex = -1;
        if (this.moment.isLive()) {
            this.currentIndex = indexForTemperature(TimeUtils.getHours(this.currentTime));
        }
    }

    /**
     * Past cells get no tap target, and no cell gets one while the widget is disabled. The now
     * cell passes item id 0, and later cells pass the day start plus their hour in milliseconds.
     */
    private void setCellClickIntent(RemoteViews views, int i) {
        if (i < this.nowIndex) {
            return;
        }

        if (!this.isEnabled) {
            return;
        }

        long itemId = 0;
        float hourFraction;
        if (i > this.nowIndex) {
            long localTime = TimeUtils.getDayStart(currentTime);
            hourFraction = this.cells[i].hourFraction;
            if (i == cells.length - 1) {
                // the last cell points one minute earlier
                hourFraction -= 1 / 60F;
            }
            // Example: hourFraction 24 on the last cell becomes 24 - 1/60 h, which is 86,340,000
            // ms after the day start, one minute before midnight.
            itemId = localTime + (long) (hourFraction * 60 * 60 * 1000);
        }

        PendingIntent pendingIntent = this.intentFactory.createIntent(i, false, this.location.getInfo(), itemId);
        views.setOnClickPendingIntent(AppResources.id.cell, pendingIntent);

    }

    /**
     * Each cell gets its own RemoteViews, inflated with settings.labelSize as the layout id.
     * updateIcon runs first because it can move the cell's hourFraction and its cellTimes entry,
     * which the time label, the temperature and the tap target then read.
     */
    private void addCell(RemoteViews parent, CellState cellState, int i) {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.settings.labelSize);
        updateIcon(views, i);
        updateTime(views, i);
        updateTemperature(views, i);
        if (showWeatherBg) {
            addCellBackground(views, cellState, i, nowIndex);
        }
        TimeUtils.getHours(currentTime);

        applyCellColor(views);
        setCellClickIntent(views, i);
        // Stored so that updateIcons can style the icon after all cells exist.
        this.cells[i].views = views;
        parent.addView(AppResources.id.timeBar_row, views);
    }

    private void addCellBackground(RemoteViews parent, CellState cellState, int i, int nowIndex) {
        RemoteViews backgroundView = createCellBackground(i, nowIndex);
        parent.removeAllViews(AppResources.id.background_holder);
        parent.addView(AppResources.id.background_holder, backgroundView);
    }

    /**
     * Today's now cell shows current conditions, hidden when they have expired. Past cells of
     * today show nothing, and any other cell looks up the forecast at its cellTimes entry. A NaN
     * result makes the view INVISIBLE, which keeps its space in the row.
     */
    private void updateTemperature(RemoteViews views, int i) {
        float temperature = Float.NaN;
        if (moment.isToday() && i == nowIndex) {
            MomentWeather momentWeather = this.location.weather.current.weather;
            temperature = momentWeather.temperature.getValue();
            if (momentWeather.isExpired()) {
                temperature = Float.NaN;
            }
        } else if (moment.isToday() && i < nowIndex) {
            // past cells of today get no temperature
        } else {
            temperature = this.location.weather.forecast.findTemperatureForGmt(((CellTime) this.cellTimes.get(i)).time);
        }
        boolean hasTemperature = !Float.isNaN(temperature);
        if (this.isVisible() && hasTemperature) {
            String temperatureText = formatTemperature(temperature);
            if (this.settings.italic) {
                temperatureText = "+25";
            }
            views.setTextViewText(AppResources.id.t, temperatureText);
            Integer color = this.settings.textColor;
            if (color != null) {
                views.setTextColor(AppResources.id.t, color);
            }
            views.setViewVisibility(AppResources.id.t, 0);
        } else {
            views.setViewVisibility(AppResources.id.t, View.INVISIBLE);
        }
    }

    private void updateTime(RemoteViews views, int i) {
        float cellTime = this.cells[i].hourFraction;
        String timeText = this.formatTime(cellTime);
        if (i < this.nowIndex && i > 0) {
            timeText = "";
        }
        // nowIndex is 0 or more only on today's bar, so every cell before it leaves here without
        // changing the time view.
        if (i < this.nowIndex && moment.isToday()) {
            // no time label for past cells of today
            return;
        }

        Integer color = this.settings.textColor;
        boolean amoled = false;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 31 and up the time text is drawn fully opaque, and the now marker takes the
        // accent color read in update.
        if (sdkInt >= 31) {
            amoled = true;
        }
        if (i == nowIndex) {
            color = this.settings.gravity;
            // The now cell shows a filled circle in place of a time.
            timeText = "\u25cf";
            if (amoled) {
                color = dynamicColors.accentColor;
            }
        }

        boolean showTime = "".equals(timeText);

        views.setViewVisibility(AppResources.id.time, showTime ? 8 : 0);
        views.setTextViewText(AppResources.id.time, timeText);
        if (color != null) {
            int alpha = amoled ? 255 : 128;
            // Keeps the RGB of the color and replaces its alpha with 0xFF on API 31 and up, or
            // 0x80 otherwise, so 0xFF336699 becomes 0x80336699 on older systems.
            views.setTextColor(AppResources.id.time, color & 16777215 | alpha << 24);
        }
    }

    private int indexForTemperature(float temperature) {
        return (int) (temperature / 25.0F * (float) this.cells.length);
    }

    private int iconIdForDayTime(String iconName, boolean isNight) {
        if (iconName == null) {
            return -1;
        }
        return this.iconPicker.convertForDayTime(iconName, isNight);
    }

    /**
     * Formats an hour of today with the default formatter. Any hour above 23, such as 23.2, rounds
     * up to 24 through ceil. It is then shown as 24:00 on a 24-hour clock, or as the next midnight
     * otherwise.
     */
    private String formatTime(float hour) {
        TimeFormatter formatter = TimeFormats.getDefault();
        long time = TimeUtils.now();
        if (Math.round(Math.ceil(hour)) == 24) {
            if (formatter.is24Hour()) {
                return "24:00";
            }
            time = TimeUtils.trimToDate(time) + 24 * 60 * 60 * 1000L;
        } else {
            time = TimeUtils.atHour(time, hour);
        }
        return formatter.format(time);
    }

    /**
     * Adds a degree sign only when the localized value has none, so units that already include it
     * are not doubled.
     */
    private String formatTemperature(float temperature) {
        String value = Localizer.formatValue("temperature", temperature, false);
        if (value.indexOf('\u00b0') < 0) {
            value += '\u00b0';
        }
        return value;
    }

    private static void applyBackground(RemoteViews views, CellBackground cb) {
        views.setImageViewResource(AppResources.id.left_background, cb.leftDrawable);
        RemoteViewTint.setImageTint(views, AppResources.id.left_background, cb.leftColor);
        views.setImageViewResource(AppResources.id.right_background, cb.rightDrawable);
        RemoteViewTint.setImageTint(views, AppResources.id.right_background, cb.rightColor);
    }

    private static void applyForeground(RemoteViews views, CellBackground cb) {
        views.setImageViewResource(AppResources.id.left_foreground, cb.leftDrawable);
        RemoteViewTint.setImageTint(views, AppResources.id.left_foreground, cb.leftColor);
        views.setImageViewResource(AppResources.id.right_foreground, cb.rightDrawable);
        RemoteViewTint.setImageTint(views, AppResources.id.right_foreground, cb.rightColor);
    }

    /**
     * The right half takes the cell's own sky color and the left half the previous cell's, so a
     * color change shows at the cell's left edge. Past cells and the now cell use the now cell's
     * color on both sides, and the first cell compares with itself.
     */
    private CellBackground createBackground(int i, int nowIndex) {
        boolean isPastCell = i < nowIndex;
        boolean isSideOrCenterCell = i == 0;
        boolean isLeftCell = i == nowIndex;
        int colorIndex = isPastCell ? nowIndex : i;
        int cellColor = getSkyColor(colorIndex);

        colorIndex = !isPastCell && !isLeftCell ? (!isSideOrCenterCell ? i - 1 : 0) : nowIndex;
        int previousColor = getSkyColor(colorIndex);

        CellBackground background = new CellBackground();
        if (previousColor == cellColor) {
            background.leftColor = cellColor;
            background.leftDrawable = AppResources.drawable.sky_opaque;
        } else {
            background.leftDrawable = AppResources.drawable.sky_opaque;
            background.leftColor = previousColor;
        }
        background.rightColor = cellColor;
        background.rightDrawable = AppResources.drawable.sky_opaque;
        return background;
    }

    /**
     * Layout of the current update, written by buildCells and read by getTimeMillis.
     */
    private TimeLineConfig cellLayout;

    /**
     * Returns a cell's GMT time on the local day of currentTime. The last cell is pinned to 23.99
     * h so it stays on that day, and a zero day start yields 0.
     */
    private long getTimeMillis(int index) {
        float timeZone = this.location.getInfo().getTimeZone();
        long localTime = TimeUtils.getDayStart(currentTime);
        TimeLineConfig config = this.cellLayout;
        float hour = computeHourFraction(index, config, moment.isToday(), this.location.getInfo());
        if (index == this.cellLayout.getCellCount() - 1) {
            hour = 23.99F;
        }

        if (localTime == 0) {
            return 0;
        }

        return TimeUtils.localToGmt(TimeUtils.atHour(localTime, hour), timeZone);
    }

    /**
     * A cell with no weather falls back to the clear state; night is decided per cell by sun
     * altitude.
     */
    private int getSkyColor(int i) {
        MomentWeather state = this.cells[i].weather;
        int skyState = state == null ? 1 : ForecastColors.getSkyState(state);
        boolean nightTime = isNight(i);
        return ForecastColors.getSkyColor(skyState, nightTime);
    }

    public static int getHoursPerDay() {
        return 12;
    }

    /**
     * Foreground gradients mark color changes against neighbours. The left gradient appears when
     * the previous cell's color differs, and the right one, tinted with the next cell's color,
     * when the next differs. Past cells compare only with the now cell, and the last cell's next
     * neighbour is itself. Sides with no change keep -1.
     */
    private CellBackground createForeground(int i, int nowIndex) {
        boolean isNowCell = i < nowIndex;
        boolean isLastCell = i == 0;
        boolean isLeftCell = i == this.cells.length - 1;
        boolean isSideOrCenterCell = i == nowIndex;
        int cellColor = getSkyColor(isNowCell ? nowIndex : i);

        int color, previousColor;
        if (isNowCell || isSideOrCenterCell) {
            color = nowIndex;
        } else {
            color = isLastCell ? 0 : i - 1;
        }
        previousColor = getSkyColor(color);

        int nextIndex;
        if (isLeftCell) {
            nextIndex = this.cells.length - 1;
        } else {
            nextIndex = isNowCell ? nowIndex : i + 1;
        }
        color = getSkyColor(nextIndex);

        CellBackground cb = new CellBackground();
        if (previousColor != cellColor) {
            cb.leftColor = cellColor;
            cb.leftDrawable = AppResources.drawable.sky_semi_transp_opaque_gradient;
        }

        if (color != cellColor) {
            cb.rightColor = color;
            cb.rightDrawable = AppResources.drawable.sky_trasp_semi_transp_gradient;
        }
        return cb;
    }

    /**
     * Request code 31 with FLAG_UPDATE_CURRENT reuses one pending intent for both offer links and
     * refreshes its extras each time.
     */
    private PendingIntent createOfferIntent() {
        Intent intent = SubscriptionNavigator.createIntent(getContext(), 2);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntentUtils.getActivityPendingIntent(getContext(), 31, intent, flags);
    }

    public void setWidth(int width) {
        this.widthPx = width;
    }

    /**
     * Redraws the whole bar into the given RemoteViews. Order matters: currentTime is set before
     * buildCells, the cells are laid out before each addCell, and updateIcons runs after all cells
     * have views.
     */
    public void update(RemoteViews view) {
        this.iconBaseId = IconSetStyler.INSTANCE.getDefaultValue();
        this.currentTime = this.moment.getGmt();
        long time = System.currentTimeMillis();
        view.removeAllViews(AppResources.id.timeBar_row);
        this.buildCells();
        this.updateCurrentIndex();
        this.hasCurrentCell = this.nowIndex >= 0;
        // The accent color is read only on API 31 and up, which is also the only case where
        // updateTime uses it.
        if (Build.VERSION.SDK_INT >= 31) {
            this.dynamicColors = ContextUtils.obtainStyledAttrs(this.context, android.R.style.Theme_DeviceDefault_DayNight, new int[]{android.R.attr.colorAccent});
        }
        for (int i = 0, n = this.cells.length; i < n; i++) {
            CellState cell = this.cells[i];
            this.addCell(view, cell, i);
        }
        this.updateIcons();
        // The offer shows exactly when isVisible() is false: in trial mode with no now cell, or
        // with labels off.
        boolean isVisible = this.trialMode && (!this.hasCurrentCell || !this.showLabels);
        view.setViewVisibility(AppResources.id.offer, isVisible ? 0 : 8);

        if (isVisible) {
            view.setTextViewText(AppResources.id.text, Strings.get("Available in Full Version"));
            view.setOnClickPendingIntent(AppResources.id.text, this.createOfferIntent());
            Integer color = this.settings.textColor;
            if (color != null) {
                view.setTextColor(AppResources.id.text, color);
            }

            color = this.settings.offerColor;
            if (color != null) {
                RemoteViewTint.setBackgroundColor(view, AppResources.id.offer_background, color);
            }

            RemoteViewTint.setBold(view, AppResources.id.purchase_text, true);
            view.setTextViewText(AppResources.id.purchase_text, Strings.get("Buy now!"));
            view.setOnClickPendingIntent(AppResources.id.purchase_text, this.createOfferIntent());

            String theme = NotificationOptions.theme;
            // Non-default themes color the purchase link: the night theme uses the night primary
            // color, and any other theme uses the primary color.
            if (!theme.equals("default")) {
                int primaryColor = ContextCompat.getColor(this.context, AppResources.color.primary_color);
                int purchaseColor = theme.equals("night")
                        ? ContextCompat.getColor(this.context, AppResources.color.primary_color_night)
                        : primaryColor;
                view.setTextColor(AppResources.id.purchase_text, purchaseColor);
            }

        }
        // With the offer shown, the row becomes INVISIBLE rather than GONE, so it keeps its space.
        int visibility = isVisible ? 4 : 0;
        view.setViewVisibility(AppResources.id.timeBar_row, visibility);
        this.buildCells();

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "update: finished in %d ms", System.currentTimeMillis() - time);
        }
    }

    /**
     * Tints the cell background with offerColor when it is set; TimeBarStyle starts that field at
     * 0.
     */
    protected void applyCellColor(RemoteViews views) {
        Integer color = this.settings.offerColor;
        if (color != null) {
            RemoteViewTint.setBackgroundColor(views, AppResources.id.cell, color);
        }
    }

    /**
     * Stacks the background halves and the foreground gradients into one cell background layout.
     */
    protected RemoteViews createCellBackground(int i, int nowIndex) {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), AppResources.layout.forecast_notification_time_cell_background);
        CellBackground backCd = this.createBackground(i, nowIndex);
        CellBackground frontCd = this.createForeground(i, nowIndex);
        applyBackground(views, backCd);
        if (frontCd != null) {
            applyForeground(views, frontCd);
        }
        return views;
    }

    public Context getContext() {
        return this.context;
    }

    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }

    /**
     * True outside trial mode, or in trial mode when there is a now cell and labels are shown;
     * when false, icons and temperatures stay hidden.
     */
    private boolean isVisible() {
        return !this.trialMode || this.hasCurrentCell && this.showLabels;
    }

    /**
     * Moves the shared calculator to the cell's time and calls it night when the sun is below the
     * horizon.
     */
    private boolean isNight(int i) {
        LocationInfo info = this.location.getInfo();
        this.sunPosition.setTime(this.getTimeMillis(i));
        double sunAltitude = this.sunPosition.getSunPosition(info.getEarthPosition()).altitude;
        return sunAltitude < 0.0D;
    }

    /**
     * Gives the hour of day for cell i. Off today the cells split 24 hours evenly, so 5 cells give
     * 0, 6, 12, 18 and 24. On today the first cell is the current local hour and the last is 24.
     * Middle cells step from the configured first hour; for example, first hour 9 and step 3 give
     * 9, 12 and 15 for cells 1 to 3.
     */
    public static float computeHourFraction(int i, TimeLineConfig config, boolean isNow, LocationInfo info) {
        if (!isNow) {
            return (float) i / (float) (config.getCellCount() - 1) * 24.0F;
        } else if (i == 0) {
            return TimeUtils.getHours(TimeUtils.localNow(info.getTimeZone()));
        } else if (i == config.getCellCount() - 1) {
            return 24.0F;
        } else {
            float firstHour = config.getFirstHour();
            float stepHours = config.getStepHours();
            return firstHour + (float) (i - 1) * stepHours;
        }
    }

    private List findIntervals(Long fromMoment, Long oneHourLater) {
        return this.location.weather.forecast.findForecastIntervals(fromMoment, oneHourLater);
    }

    /**
     * Sets the icon id, alpha and precipitation flag for cells from now on; when nowIndex is -1
     * that is every cell. A missing interval or weather id leaves iconId at -1, so updateIcons
     * skips the cell.
     */
    private void updateIcon(RemoteViews views, int i) {
        boolean isNow = i == this.nowIndex;
        boolean isPrecipitated = false;
        if (i >= this.nowIndex) {
            boolean night = this.isNight(i);
            CellState cell = this.cells[i];
            MomentWeather weather;
            String weatherId;
            if (moment.isToday() && isNow) {
                weather = location.weather.current.weather;
                weatherId = this.iconPicker.pickWeatherId(weather);
            } else {
                ForecastWeather forecast = this.location.weather.forecast;
                long time = ((CellTime) this.cellTimes.get(i)).time;
                WeatherInterval interval = this.intervalFinder.pickIntervalForCell(this.cellTimes, i);
                boolean isLastCell = i == this.cells.length - 1;
                // The last cell takes the interval that contains its own time, and its label hour
                // becomes 24.
                if (isLastCell) {
                    interval = forecast.findForecastIntervalForGmt(time);
                    cell.hourFraction = 24.0F;
                }
                if (interval == null) {
                    return;
                }
                weather = interval.getWeather();
                isPrecipitated = weather.sky.precipitation.have();
                weatherId = this.iconPicker.pickWeatherId(weather);
                boolean isRainOrHail = weather.sky.precipitation.isRain() || weather.sky.precipitation.isHail();
                long intervalStart = interval.getStart();
                // Rain or hail starting later inside the interval moves the cell (its label, tap and
                // temperature) to that start time.
                if (!isLastCell && isRainOrHail && intervalStart > time) {
                    cell.hourFraction = TimeUtils.getHours(TimeUtils.gmtToLocal(intervalStart, this.location.getInfo().getTimeZone()));
                    this.cellTimes.set(i, new CellTime(intervalStart));
                }
            }
            if (weatherId == null) {
                return;
            }
            float alpha = 1.0F;
            // Precipitation icons fade as the chance drops, through the probability-based alpha;
            // other icons stay opaque.
            if (WeatherIcon.isPrecipitation(this.iconPicker.convertForDayTime(weatherId, night))) {
                alpha = WeatherIcon.computePrecipitationChanceAlpha(weather.sky.precipitation.probability);
            }
            int iconIndex = this.iconIdForDayTime(weatherId, night);
            // Icon ids are offsets from the icon set's default base, which is read at the start of
            // update.
            cell.iconId = this.iconBaseId + iconIndex;
            cell.precipitation = isPrecipitated;
            cell.alpha = alpha;
        }
    }

    /**
     * Drawable and color for each half of a cell; -1 marks a side left unset.
     */
    private static class CellBackground {
        public int leftColor = -1;
        public int leftDrawable = -1;
        public int rightColor = -1;
        public int rightDrawable = -1;
    }

    /**
     * Per-cell data kept for one update; iconId -1 means no icon.
     */
    private static class CellState {
        public RemoteViews views;
        public int iconId = -1;
        public float temperature = Float.NaN;
        public float hourFraction = 0f;
        public String label = "";
        public float alpha = 1.0F;
        public MomentWeather weather;
        public boolean precipitation;
    }
}
