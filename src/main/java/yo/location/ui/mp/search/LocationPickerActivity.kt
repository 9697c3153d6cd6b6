package yo.location.ui.mp.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Picks a place through the location search in picker mode (the widget configurator starts it
 * for a widget's location): the place picked goes back as the result's "locationId" extra with
 * RESULT_OK; leaving without a pick gives RESULT_CANCELED.
 */
class LocationPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? LocationSearchFragment
            ?: LocationSearchFragment.newPickerInstance().also {
                supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commitNow()
            }
        fragment.getViewModel().closeRequests.addLambda { locationId -> onPicked(locationId) }
    }

    private fun onPicked(locationId: String?) {
        if (locationId == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOCATION_ID, locationId))
        }
        finish()
    }

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
    }
}
