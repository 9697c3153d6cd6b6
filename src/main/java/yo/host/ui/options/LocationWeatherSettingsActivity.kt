/*
 * Hosts a tappable list of weather stations driven by LocationWeatherSettingsViewModel. doCreate
 * sets up the toolbar and subscribes to the view model's title, station-list and action events
 * before calling load, so the listeners exist before any data is published. Tapping a row passes
 * its position to the view model, which may answer with an action that opens another screen for a
 * result. Returning from that screen triggers refresh, and doDestroy disposes the view model.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.host.startup.AppContext
import screen.BaseScreenActivity
import weather.LocationWeatherSettingsViewModel
import weathersettings.PropertyEvent
import res.LayoutIds
import adapters.StationAdapter
import rows.StationRow
import stations.StationUtils
import intents.ActivityIntents
import events.ActionEvent
import yo.app.R

class LocationWeatherSettingsActivity: BaseScreenActivity(AppContext.getInstance().host) {
    private lateinit var viewModel: LocationWeatherSettingsViewModel
    private lateinit var adapter: StationAdapter

    override fun doCreate(bundle: Bundle?) {
        this.setContentView(R.layout.location_weather_settings_activity)
        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v: View -> this.onNavigateUp(v) }
        val actionBar = this.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(LocationWeatherSettingsViewModel::class.java)
        viewModel.titleEvent.add { title: String? -> this.setTitle(title)}
        viewModel.stationsEvent.add { populateStations(checkNotNull(it)) }
        viewModel.observeActions { startSelectedActivity(it) }
        viewModel.load()
    }

    override fun doDestroy() {
        viewModel.dispose()
        super.doDestroy()
    }

    private val itemClickListener = AdapterView.OnItemClickListener {
        viewHolder, view, position, id -> onItemClick(viewHolder, view, position, id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // While isContentCreated is false, the result is dropped entirely: neither refresh nor the
        // superclass call runs.
        if (!isContentCreated) return
        viewModel.refresh()
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onNavigateUp(view: View) {
        onBackPressed()
    }

    private val listView: ListView
        get() = findViewById<View>(R.id.list) as ListView

    private fun startSelectedActivity(action: ActionEvent) {
        // the action code is also used as the request code
        val intent = when(action.requestCode) {
            1 -> ActivityIntents.forStation(action.uri)
            2 -> ActivityIntents.forLocation(action.uri)
            else -> throw IllegalArgumentException("Unexpected code " + action.requestCode)
        }
        startActivityForResult(intent, action.requestCode)
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        viewModel.selectStation(position)
    }

    private fun populateStations(stations: List<PropertyEvent>)
    {
        val rows = stations.map {StationRow(it.id.toString(), it.value.toString()).apply {
            // The row with id 0 shows the selected station's display name when the view model has
            // one, otherwise its own title; every other row keeps its title.
            title = if (it.id == 0) {
                if (viewModel.selectedStation != null) StationUtils.displayName(checkNotNull(viewModel.selectedStation)) else it.title
            } else it.title
        }}
        // Each station event builds a new adapter and replaces the whole list, so positions passed
        // to selectStation always index the latest list.
        adapter = StationAdapter(this, LayoutIds.stationItem, rows)
        val listView = listView
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }
}
