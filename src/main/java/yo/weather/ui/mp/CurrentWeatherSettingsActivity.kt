package yo.weather.ui.mp

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import i18n.Strings
import intents.ActivityIntents
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/**
 * Chooses who gives the current weather: the server's choice ("Default", the first row) or one
 * provider. The choice goes to WeatherManager for the "current" request (kept with the options),
 * or, given a location id, to that location's own source, which replaces its weather station;
 * the locations shown then ask their weather again. Leaving after a change gives RESULT_OK.
 */
class CurrentWeatherSettingsActivity : AppCompatActivity() {
    private lateinit var listView: ListView
    private val providerIds = listOf<String?>(null) + PROVIDER_IDS
    private var changed = false

    /** The location whose own source is chosen; null: the client's, for every location. */
    private val locationInfo by lazy { intent.getStringExtra(ActivityIntents.EXTRA_LOCATION_ID)?.let { LocationInfoCollection.get(it) } }

    private fun getProviderId(): String? = locationInfo.let { if (it != null) it.getProviderId(REQUEST_ID) else WeatherManager.getProviderId(REQUEST_ID) }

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
        listView.setItemChecked(providerIds.indexOf(getProviderId()).coerceAtLeast(0), true)
        listView.setOnItemClickListener { _, _, position, _ -> select(providerIds[position]) }
        setContentView(listView)
        if (savedInstanceState?.getBoolean(KEY_CHANGED) == true) onChanged()
    }

    /** Chooses [providerId] (null: the server's choice) for the current weather. */
    fun select(providerId: String?) {
        if (getProviderId() == providerId) return
        val info = locationInfo
        if (info == null) {
            WeatherManager.setProviderId(REQUEST_ID, providerId)
            YoModel.options.apply()
        } else {
            info.setProviderId(REQUEST_ID, providerId)
            info.apply()
        }
        YoModel.locationManager.invalidate()
        YoModel.locationManager.apply()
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
