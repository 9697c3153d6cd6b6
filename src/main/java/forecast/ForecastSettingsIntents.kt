package forecast

import android.content.Intent
import android.os.Bundle
import core.AppContext
import yo.host.ui.options.WeatherSettingsActivity

/**
 * Intents that open the forecast settings: the weather settings screen, where the forecast's
 * weather service is chosen.
 */
object ForecastSettingsIntents {
    @JvmStatic
    fun create(extras: Bundle?): Intent {
        val intent = Intent(AppContext.getContext(), WeatherSettingsActivity::class.java)
        extras?.let { intent.putExtras(it) }
        return intent
    }
}
