package app.weather.details

import app.layout2.Control
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The weather details' band over the moment's day, made on the TV screen in TV mode.
 */
class GradientControl(val momentModel: MomentModel) : Control() {
    var isTvMode = false
}
