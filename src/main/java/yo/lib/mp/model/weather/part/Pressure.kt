package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoNumber

/**
 * Air pressure, hPa; [trend] is where it goes from the moment, hPa an hour (rising above 0),
 * NaN while the weather gives no later pressure to compare with.
 */
class Pressure : YoNumber() {
    var trend = Float.NaN

    override fun clear() {
        trend = Float.NaN
        super.clear()
    }
}
