package rs.lib.mp.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import time.TimeUtils;

/**
 * The time a location is shown at: live (now) or a chosen local day, optionally with a chosen
 * local time in it. Setters take effect at once; apply() tells onChange listeners once per batch.
 */
public class Moment {
    private static final long HOUR = 3600000L;

    public final Signal<Event> onChange = new Signal<>();

    /**
     * "live" or "day".
     */
    public String mode = "live";

    private float timeZone;
    private long localDay;
    private long localTimeOfDay = -1;
    private boolean changed;

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float timeZone) {
        if (this.timeZone == timeZone) return;
        this.timeZone = timeZone;
        changed = true;
    }

    public boolean isLive() {
        return "live".equals(mode);
    }

    public void setLive() {
        if (isLive()) return;
        mode = "live";
        localDay = 0;
        localTimeOfDay = -1;
        changed = true;
    }

    /**
     * Shows the local day of [date]; the time of day follows the clock until setLocalTime.
     */
    public void setLocalDay(long date) {
        long day = TimeUtils.startOfDay(date);
        if ("day".equals(mode) && localDay == day) return;
        mode = "day";
        localDay = day;
        localTimeOfDay = -1;
        changed = true;
    }

    /**
     * Fixes the local time; a live moment switches to the day of [localTime].
     */
    public void setLocalTime(long localTime) {
        if (isLive()) {
            mode = "day";
        }
        localDay = TimeUtils.startOfDay(localTime);
        localTimeOfDay = localTime - localDay;
        changed = true;
    }

    public long getLocalTime() {
        long now = TimeUtils.localNow(timeZone);
        if (isLive()) return now;
        long timeOfDay = localTimeOfDay != -1 ? localTimeOfDay : now - TimeUtils.startOfDay(now);
        return localDay + timeOfDay;
    }

    public long getGmt() {
        return TimeUtils.localToGmt(getLocalTime(), timeZone);
    }

    /**
     * The local hour of day with its fraction, e.g. 13.5 at half past one.
     */
    public float getLocalRealHour() {
        long time = getLocalTime();
        return (time - TimeUtils.startOfDay(time)) / (float) HOUR;
    }

    /**
     * Sets the time to [hour] (with its fraction) of the moment's local day.
     */
    public void setLocalRealHour(float hour) {
        long time = getLocalTime();
        setLocalTime(TimeUtils.startOfDay(time) + (long) (hour * HOUR));
    }

    public boolean isToday() {
        if (isLive()) return true;
        return localDay == TimeUtils.startOfDay(TimeUtils.localNow(timeZone));
    }

    public void copyFrom(Moment moment) {
        timeZone = moment.timeZone;
        mode = moment.mode;
        localDay = moment.localDay;
        localTimeOfDay = moment.localTimeOfDay;
        changed = true;
    }

    public void apply() {
        if (!changed) return;
        changed = false;
        onChange.fire(new Event("change"));
    }

    @Override
    public String toString() {
        return "mode=" + mode + ", timeZone=" + timeZone + ", local=" + TimeUtils.formatTime(getLocalTime());
    }
}
