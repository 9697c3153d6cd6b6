package yo.tv.landscapes

import activity.SingleFragmentActivity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.T_2
import host.Host
import core.Logger
import landscape.organizer.LandscapeOrganizerFragment2
import results.OrganizerResultWriter
import rs.lib.mp.event.toEventListener
import organizer.LandscapeOrganizerViewModel
import yo.app.R
import yo.host.ui.landscape.NativeCategoryRepository

class TvLandscapeOrganizerActivity : SingleFragmentActivity(
    Host.instance.asyncAccess,
    R.id.fragment_container
) {

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)
        Logger.debug(
            "TvLandscapeOrganizerActivity",
            "doCreate: %s",
            intent
        )
        // The fragment already exists, so its ready event will not fire again
        if (supportFragmentManager.findFragmentById(R.id.fragment_placeholder) != null) {
            // After recreation the existing fragment is reused, so the listener must be attached
            // here or the organizer result would never be returned.
            observeOrganizerResult()
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment2 {
        val fragment = LandscapeOrganizerFragment2()
        // The activity's intent extras are passed straight through as the fragment's arguments.
        fragment.arguments = intent.extras
        // A newly created fragment may not be ready yet, so observing waits for its ready event
        // instead of running immediately.
        fragment.readyEvent.add(
            { _: Fragment ->
                observeOrganizerResult()
            }.toEventListener()
        )
        return fragment
    }

    private fun observeOrganizerResult() {
        T_2.f(this, NativeCategoryRepository.factory())
            .a(LandscapeOrganizerViewModel::class.java)
            .setResultListener { result ->
                val intent = Intent()
                // The result is copied into a fresh Intent, returned with RESULT_OK, and then the
                // activity closes.
                OrganizerResultWriter.write(result, intent)
                setResult(RESULT_OK, intent)
                finish()
            }
    }
}
