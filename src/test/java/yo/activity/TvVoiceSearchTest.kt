/*
 * Drives a TV-configured activity through a voice search in Robolectric. The search request must
 * launch a speech-recognition intent, and a faked recognizer result is then delivered back. The
 * test waits for the matching place to appear in the view tree. Stub servers are started first to
 * answer the location lookup and are stopped at the end.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.findText
import testutil.installManifestProviders
import testutil.pumpMainLooper
import testutil.startStubServers
import testutil.startTvSearch
import yo.host.HostApplication

/**
 * On a TV, the remote's search key asks the system's speech recognizer for the place; the spoken
 * name is searched on the location server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvVoiceSearchTest {
    @Test
    fun aSpokenNameIsSearched() {
        installManifestProviders()
        val stubs = startStubServers()
        val activity = startTvSearch()

        activity.onSearchRequested()
        // Robolectric records activities started for a result instead of launching them, so the
        // recognizer never runs and the test plays its part.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("London"))
        // receiveResult must get the very intent that was started so the result is routed to that
        // request; EXTRA_RESULTS carries a one-item list of candidates.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, spoken)

        // The answer arrives asynchronously, so the main looper is pumped until the label shows;
        // the assert that follows states the outcome.
        pumpMainLooper { findText(activity.window.decorView, "London, United Kingdom") != null }
        assertNotNull(findText(activity.window.decorView, "London, United Kingdom"))
        stubs.stop()
    }
}
