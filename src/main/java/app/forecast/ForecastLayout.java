package app.forecast;

/**
 * How ForecastWidgetController lays out the forecast widget for its size: the container and
 * cell layouts, how many day cells and time columns fit, their widths and the background colour.
 * The time row (ForecastTimeController) reads it too.
 */
public class ForecastLayout {
    public int layoutId;
    public int liveDayLayoutId;
    public int dayLayoutId;
    public int timeLayoutId;
    /** Day cells, today included. */
    public int cellCount;
    /** Time-row cells, 3..9. */
    public int columns;
    public int dayCellWidth;
    /** Max width of today's cell; 0 leaves it free. */
    public int todayWidth;
    public int backgroundColor;
    public boolean showTimeRow;
    public boolean rounded;
    public boolean currentMarked;
}
