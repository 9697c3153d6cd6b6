/*
 * Drives the first-start location onboarding with the permission granted and a simulated GPS fix.
 * The device reports a location feature, and the onboarding steps run in the block given to
 * ProgramStart: the location service is set, a fix is simulated, the explanation's button asks for
 * the permission, and the grant is delivered to the activity. The checks run once the block has
 * returned and the onboarding is gone.
 */
package yo.activity

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import org.junit.Assert.assertEquals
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
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.DebugOptions

/**
 * First start with location onboarding on: the explanation asks for the permission, the device's
 * fix is resolved by the location server and the main screen opens at that place, the home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationOnboardingGpsTest {
    @Test
    fun theGrantedPermissionFindsThePlaceByGpsAndTheMainScreenShowsIt() {
        val app = RuntimeEnvironment.getApplication()
        // a device that can locate itself
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val program = ProgramStart { activity ->
            // the device's own location service, which Robolectric plays
            DebugOptions.locationServiceId = "pure_android"
            YoModel.options.apply()
            // A fresh fix at these coordinates, 20 m accurate, which the location server is
            // expected to resolve to the place the test calls berlin.
            val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.41; accuracy = 20f; time = System.currentTimeMillis() }
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)

            runMainUntil { activity.findViewById<Button>(R.id.button) != null }
            activity.findViewById<Button>(R.id.button).performClick()
            // Robolectric only records the request; the test grants the requested permissions to
            // the app and then hands the activity a result with PERMISSION_GRANTED for each one.
            val asked = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            // The onboarding counts as done once the activity drops it.
            runMainUntil { activity.onboarding == null }
        }
        val berlin = LocationId.normalizeId("2950159")
        // The fix becomes the fixed home, and the main screen shows that same place.
        assertEquals(berlin, YoModel.locationManager.fixedHomeId)
        assertEquals(berlin, program.win.glModel.location.resolvedId)
        program.stubs.stop()
    }
}
