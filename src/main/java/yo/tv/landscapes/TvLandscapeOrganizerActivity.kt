/*
 * Hosts the landscape organizer fragment on a TV screen and returns the landscape the user picks
 * to the caller as an activity result. A new fragment gets the launch extras and hooks the
 * selection once it signals ready; after recreation, the restored fragment is hooked directly. On
 * selection, the result goes into an intent, RESULT_OK is set and the activity finishes.
 */
package yo.tv.landscapes

import app.host.startup.AppContext
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import core.Logger
import intents.ResultIntents
import rs.lib.mp.event.toEventListener
import organizer.LandscapeOrganizerViewModel
import yo.app.R
import screen.BaseScreenActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory

class TvLandscapeOrganizerActivity : BaseScreenActivity(
    AppContext.getInstance().host,
    R.id.fragment_placeholder
) {

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)
        Logger.debug(
            "TvLandscapeOrganizerActivity",
            "doCreate: %s",
            intent
        )
        // The fragment already exists, so its ready event will not fire again
        val restored = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        if (restored != null) {
            observeOrganizerResult(restored)
        }
    }

    override fun doCreateFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        val fragment = LandscapeOrganizerFragment()
        // The caller's extras become the fragment arguments unchanged.
        fragment.arguments = intent.extras
        fragment.onReady.add(
            toEventListener { ready: Fragment ->
                observeOrganizerResult(ready)
            }
        )
        return fragment
    }

    private fun observeOrganizerResult(fragment: Fragment) {
        // Scoping the provider to the fragment yields the view model instance that fragment uses.
        ViewModelProvider(fragment, ViewModelFactory.create())
            .get(LandscapeOrganizerViewModel::class.java)
            .setOnLandscapeSelected { result ->
                val intent = Intent()
                ResultIntents.put(result, intent)
                // The result must be set before finish so the caller receives it.
                setResult(RESULT_OK, intent)
                finish()
            }
    }
}
