package yo.weather.ui.mp

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import i18n.Strings
import yo.lib.mp.model.weather.WeatherManager

/**
 * Chooses who gives the current weather: the server's choice ("Default", the first row) or one
 * provider. The choice goes to WeatherManager for the "current" request; leaving after a change
 * gives RESULT_OK, so the caller reloads the weather.
 */
class CurrentWeatherSettingsActivity : AppCompatActivity() {
    private lateinit var listView: ListView
    private val providerIds = listOf<String?>(null) + PROVIDER_IDS
    private var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Strings.get("Current weather")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        val names = providerIds.map { id ->
            if (id == null) {
                val default = WeatherManager.getProviderName(REQUEST_ID, null)
                if (default == null) Strings.get("Default") else Strings.get("Default") + " ($default)"
            } else {
                WeatherManager.getProviderName(id) ?: id
            }
        }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, names)
        listView.setItemChecked(providerIds.indexOf(WeatherManager.getProviderId(REQUEST_ID)).coerceAtLeast(0), true)
        listView.setOnItemClickListener { _, _, position, _ -> select(providerIds[position]) }
        setContentView(listView)
        if (savedInstanceState?.getBoolean(KEY_CHANGED) == true) onChanged()
    }

    /** Chooses [providerId] (null: the server's choice) for the current weather. */
    fun select(providerId: String?) {
        if (WeatherManager.getProviderId(REQUEST_ID) == providerId) return
        WeatherManager.setProviderId(REQUEST_ID, providerId)
        listView.setItemChecked(providerIds.indexOf(providerId), true)
        onChanged()
    }

    private fun onChanged() {
        changed = true
        setResult(Activity.RESULT_OK)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_CHANGED, changed)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val REQUEST_ID = "current"
        private const val KEY_CHANGED = "changed"

        /** Providers that give current weather (observations or models) anywhere. */
        val PROVIDER_IDS = listOf("metar", "yrno", "owm", "foreca")

        /** Whether the screen may offer the weather station's settings; the help opens it without. */
        const val EXTRA_ALLOW_STATION_SETTINGS = "allow_station_settings"
    }
}
