package weatheritem

import app.widget2.IconSetStyler
import i18n.Strings
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.UserWeatherKt

/**
 * One weather that the user may report (a UserWeatherKt id): its label, its icon for day or night
 * and whether it is the picked one.
 */
class WeatherOption(private val weatherId: String) {
    private var iconId = 0
    private var isNight = false
    var isSelected = false
        private set

    fun getWeatherId(): String = weatherId

    fun getLabel(): String = Strings.get(UserWeatherKt.idToDescription[weatherId] ?: weatherId)

    /** A fixed icon drawable instead of the icon set's one. */
    fun setIconId(id: Int) {
        iconId = id
    }

    /** The icon drawable: the fixed one, else the icon set's icon of this weather by day or night. */
    fun getIconId(): Int {
        if (iconId != 0) return iconId
        return IconSetStyler.getDefaultValue() + WeatherIconPicker().convertForDayTime(weatherId, isNight)
    }

    fun setNight(value: Boolean) {
        isNight = value
    }

    fun setSelected(value: Boolean) {
        isSelected = value
    }
}
