/*
 * Hosts the location properties fragment and hands it the starting intent's extras as its
 * arguments. The back button goes to that fragment first, and the activity closes when the
 * fragment does not handle it.
 */
package app.location.properties

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.host.startup.AppContext
import screen.BaseScreenActivity

/**
 * Holds a location's properties screen; the location search starts it for a location and reads
 * its answer with LocationSearchFragment.getLocationResult.
 */
class LocationPropertiesActivity : BaseScreenActivity(AppContext.getInstance().host) {
    override fun doCreate(bundle: Bundle?) {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = findCurrentFragment() as? LocationPropertiesFragment
                // Back finishes the activity when no properties fragment is current or when the
                // fragment returns false.
                if (fragment == null || !fragment.onBackPressed()) finish()
            }
        })
    }

    override fun doCreateFragment(bundle: Bundle?): Fragment =
        LocationPropertiesFragment().also { it.arguments = intent.extras }

    companion object {
        /**
         * The extras come from LocationPropertiesArgs, so the fragment reads them under the same
         * key.
         */
        fun createIntent(context: Context, locationId: String): Intent =
            Intent(context, LocationPropertiesActivity::class.java).putExtras(LocationPropertiesArgs(locationId).toBundle())
    }
}
