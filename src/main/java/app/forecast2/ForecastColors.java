/*
 * Maps a weather reading to one of three sky states, and maps each state, split by night or day,
 * to a fixed ARGB color for the forecast time bar.
 */
package app.forecast2;

import util.Check;

import yo.lib.mp.model.weather.MomentWeather;

public abstract class ForecastColors {
    private static final int SKY_STATE_CLEAR = 1;
    private static final int SKY_STATE_MOSTLY_CLOUDY = 2;
    private static final int SKY_STATE_OVERCAST = 3;


    public static int getSkyColor(int skyState, boolean isNight) {
        int grayColor = 0;
        switch (skyState) {
            case SKY_STATE_OVERCAST: {
                grayColor = isNight ? -12893885 : -8156009;
                break;
            }
            case SKY_STATE_MOSTLY_CLOUDY: {
                grayColor = isNight ? -13548470 : -11829868;
                break;
            }
            default: {
                grayColor = isNight ? -14536875 : -12815446;
            }
        }
        return grayColor;
    }

    public static int getSkyState(MomentWeather weather) {
        String mostlyCloudy = "mostlyCloudy";
        // Mostly cloudy is tested before overcast, so it wins if both match. Any other sky gets
        // the clear state and so falls to the default colors.
        return Check.equal(weather.sky.clouds.getValue(), mostlyCloudy) ? SKY_STATE_MOSTLY_CLOUDY : weather.sky.isOvercast() ? SKY_STATE_OVERCAST : SKY_STATE_CLEAR;
    }
}
