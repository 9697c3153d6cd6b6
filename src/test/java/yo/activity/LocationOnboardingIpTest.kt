/*
 * Drives the first-start location onboarding with the permission denied. The block given to
 * ProgramStart clicks the explanation's button, answers the recorded permission request with
 * PERMISSION_DENIED for each permission, then waits for the confirmation page and records its
 * offered title before confirming. The checks after start compare that title with the fixed home's
 * info.
 */
package yo.activity

import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import app.debug.MainFragment
import app.onboarding.ConfirmationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.runMainUntil
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * First start with location onboarding on and the permission denied: the place the location
 * server finds from the caller's address is offered, and once confirmed the main screen opens
 * there, with geolocation off.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationOnboardingIpTest {
    @Test
    fun theDeniedPermissionOffersThePlaceByIpAndTheConfirmedOneIsShown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        // Written inside the start block, read after it returns.
        var offered = ""
        val program = ProgramStart { activity ->
            runMainUntil { activity.findViewById<Button>(R.id.button) != null }
            activity.findViewById<Button>(R.id.button).performClick()
            val asked = shadowOf(activity).lastRequestedPermission
            // Nothing is granted to the app here, unlike the GPS case; only a denied result
            // reaches the activity.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            // Waits for both the confirmation page and its confirm button, since the button may
            // appear after the fragment.
            runMainUntil { activity.findCurrentFragment() is ConfirmationFragment && activity.findViewById<Button>(R.id.right_button) != null }
            offered = activity.findViewById<TextView>(R.id.top_text).text.toString()
            activity.findViewById<Button>(R.id.right_button).performClick()
            // The main page counts as shown once its fragment has a view.
            runMainUntil { (activity.findCurrentFragment() as? MainFragment)?.view != null }
        }
        val home = checkNotNull(YoModel.locationManager.fixedHomeId)
        // The offered text is exactly the title of the place that became the fixed home.
        assertEquals(offered, LocationInfoCollection.get(home).formatTitle())
        assertEquals(home, program.win.glModel.location.resolvedId)
        assertFalse(YoModel.locationManager.isGeoLocationEnabled)
        program.stubs.stop()
    }
}
