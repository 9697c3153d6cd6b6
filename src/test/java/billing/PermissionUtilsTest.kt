/*
 * Checks that PermissionUtils.openSale, called with a Robolectric activity, starts the
 * subscription activity for a result with the sale extras set.
 */
package billing

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionUtilsTest {
    @Test
    fun saleItemOpensThePurchaseScreenInSaleMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        PermissionUtils.openSale(activity, true)

        // The started record holds both the intent and the request code, so the class name, the
        // extras and SALE_REQUEST_CODE can all be checked.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("yo.activity.subscription.SubscriptionActivity", started.intent.component?.className)
        // The default of -1 makes 0 show that pageIndex was actually put.
        assertEquals(0, started.intent.getIntExtra("pageIndex", -1))
        assertTrue(started.intent.getBooleanExtra("saleMode", false))
        assertTrue(started.intent.getBooleanExtra("reminder", false))
        assertEquals(PermissionUtils.SALE_REQUEST_CODE, started.requestCode)
    }
}
