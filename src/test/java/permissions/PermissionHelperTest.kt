/*
 * Checks that PermissionHelper keys each permission request by its request code and hands the
 * answer to that request's callback. requestPermissions stores the callback and marks the code
 * pending. handleResult passes the grant results on and clears the entry, so a second result for
 * the same code reaches no callback.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import permission.PermissionGrant

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    @Test
    fun answerGoesToTheCallbackOfItsRequestCodeOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = PermissionHelper(activity)
        val results = ArrayList<IntArray>()
        val location = arrayOf("android.permission.ACCESS_FINE_LOCATION")
        helper.requestPermissions(7, location, object : PermissionGrant {
            override fun onResult(grantResults: IntArray) {
                results.add(grantResults)
            }
        })
        assertTrue(helper.isRequestPending(7))
        assertFalse(helper.isRequestPending(8))

        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        helper.handleResult(7, location, granted)
        // The repeated result is ignored, so results keeps a single entry.
        helper.handleResult(7, location, granted)

        assertFalse(helper.isRequestPending(7))
        assertArrayEquals(arrayOf(granted), results.toTypedArray())
    }
}
