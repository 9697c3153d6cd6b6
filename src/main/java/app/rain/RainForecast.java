package app.rain;

import rs.lib.mp.RsError;
import time.TimeUtils;
import yo.lib.mp.model.weather.MomentWeather;

/**
 * What a rain check found for today. weathers holds the rainiest weather per kind: slot 0 the
 * best of any kind, then rain (1), hail (2) and thunderstorm (3). times holds, per time of day
 * (morning, daytime, evening, night), the home-local time of a rainy forecast interval, 0 when
 * none. The expected weather is the one the notification announces.
 */
public class RainForecast {
    public static final int SLOT_ANY = 0;
    public static final int SLOT_RAIN = 1;
    public static final int SLOT_HAIL = 2;
    public static final int SLOT_THUNDERSTORM = 3;

    public final MomentWeather[] weathers = new MomentWeather[4];
    public final long[] times = new long[4];
    public RsError error;
    private MomentWeather expected;

    /**
     * The weather set by setExpected, else the best of any kind (slot 0); null when nothing rainy
     * was found.
     */
    public MomentWeather getExpected() {
        return expected != null ? expected : weathers[SLOT_ANY];
    }

    public void setExpected(MomentWeather weather) {
        this.expected = weather;
    }

    /**
     * The weather of the plain rain slot.
     */
    public MomentWeather getSecondary() {
        return weathers[SLOT_RAIN];
    }

    /**
     * Fills times from the weathers present when no forecast interval gave one: each weather's
     * update time counts for its time of day.
     */
    public void updateTimes() {
        for (MomentWeather weather : weathers) {
            if (weather == null) continue;
            long time = weather.updateTime.value;
            if (time == 0L) continue;
            times[timeOfDaySlot(time)] = time;
        }
    }

    /**
     * The kind slot of a weather (rain 1, hail 2, thunderstorm 3), -1 when it brings none of them.
     */
    public static int slotOf(MomentWeather weather) {
        if (weather == null || !weather.have) return -1;
        if (weather.sky.thunderstorm.have()) return SLOT_THUNDERSTORM;
        if (weather.sky.precipitation.isHail()) return SLOT_HAIL;
        if (weather.sky.precipitation.isRain()) return SLOT_RAIN;
        return -1;
    }

    /**
     * The time of day of a local time: 0 morning (6-12), 1 daytime (12-18), 2 evening (18-24),
     * 3 night (0-6).
     */
    public static int timeOfDaySlot(long localTime) {
        long hour = TimeUtils.getHours(localTime);
        if (hour >= 6 && hour < 12) return 0;
        if (hour >= 12 && hour < 18) return 1;
        if (hour >= 18) return 2;
        return 3;
    }
}
