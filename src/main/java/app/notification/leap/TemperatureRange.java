/*
 * Immutable record of a temperature range: a start time paired with the minimum and an end time
 * paired with the maximum. Nothing checks that start comes before end or that the minimum is
 * lower.
 */
package app.notification.leap;

public final class TemperatureRange {
    private final long endTime;
    private final float maxTemp;
    private final float minTemp;
    private final long startTime;

    public TemperatureRange(long startTime, float minTemp, long endTime, float maxTemp) {
        this.startTime = startTime;
        this.minTemp = minTemp;
        this.endTime = endTime;
        this.maxTemp = maxTemp;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final float getMaxTemp() {
        return this.maxTemp;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final float getMinTemp() {
        return this.minTemp;
    }

    /**
     * abs keeps the spread non-negative whichever value is larger; minimum 5 and maximum 2 give 3.
     */
    public final float getTempSpread() {
        return Math.abs(this.minTemp - this.maxTemp);
    }
}
