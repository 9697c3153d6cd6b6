package yo.lib.mp.model.weather.part

import yo.lib.mp.model.yodata.YoNumber

/**
 * How far one can see, in metres; NaN when the weather gives no figure.
 */
class Visibility : YoNumber() {
    fun resolveDistance(): Float = value
}
