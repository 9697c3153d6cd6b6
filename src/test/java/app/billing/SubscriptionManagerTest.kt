/*
 * Starts the app context and the model, then drives a SubscriptionManager through a billing store
 * that the test feeds by hand, checking that the unlimited licence follows the subscription
 * purchases the store reports. TestStore returns its own mutable purchase list from getPurchases
 * and returns its signal as the purchases-updated event. The test edits that list and dispatches
 * the signal to stand for a store update. Each flip of the unlimited state must leave a pending
 * change on the manager's model, and the test completes that change before the next step.
 */
package app.billing

import N1.BillingClient
import N1.Subscription
import android.app.Activity
import android.content.Intent
import android.os.Looper
import core.AppContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.Signal
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import testutil.registerMainThread
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {
    /** A store whose purchases the test sets itself. */
    private class TestStore : BillingClient {
        /**
         * getPurchases returns this very list, so adding to it or clearing it changes what the
         * manager reads on the next update.
         */
        val purchases = ArrayList<Any>()
        /**
         * Returned by getOnPurchasesUpdated; dispatching it is the only way the test tells the
         * manager that purchases changed.
         */
        val updated = Signal<Any?>()
        /**
         * The other store calls do nothing, and querySkuDetails hands back an empty FunctionTask,
         * so only the purchase list and the signal drive the manager.
         */
        override fun connect(connectOnStart: Boolean) {}
        override fun querySkuDetails(queryDetails: Boolean, subSkus: ArrayList<String>): Task2 = FunctionTask {}
        override fun launchPurchase(activity: Activity, requestCode: Int, skuId: String, oldSkuId: String?, billingType: String) {}
        override fun getPurchases(): List<Any> = purchases
        override fun getPendingPurchases(): List<Any> = emptyList()
        override fun handleIntent(intent: Intent?) {}
        override fun requestSubscriptionCheck(force: Boolean) {}
        override fun getOnPurchasesUpdated(): Signal<Any?> = updated
    }

    @Test
    fun yearlyPurchaseUnlocksAndItsEndLocksAgain() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
        // Waits up to 10 seconds for the model, pumping the main looper and sleeping 10 ms each
        // round so work off the main thread can progress.
        var ready = false
        YoModel.buildAsyncAccess().whenReady { ready = true }
        val deadline = System.currentTimeMillis() + 10000
        while (!ready && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(ready)
        // The free edition with subscription billing makes the unlimited state hang on the
        // subscription alone.
        YoModel.edition = Edition.FREE
        YoModel.licenseManager.billingModel = BillingModel.SUBSCRIPTION
        val store = TestStore()
        val manager = SubscriptionManager(store)
        manager.start()
        assertFalse(YoModel.licenseManager.isUnlimited)

        // only a subscription sku counts
        store.purchases.add(Subscription("""{"productId":"landscape_pack","purchaseTime":1,"orderId":"a"}""", "sig"))
        store.updated.dispatch(null)
        assertFalse(YoModel.licenseManager.isUnlimited)

        // The yearly sku turns unlimited on and marks a pending change, which is completed so the
        // next flip is seen on its own.
        store.purchases.add(Subscription("""{"productId":"unlimited_yearly","purchaseTime":2,"orderId":"b"}""", "sig"))
        store.updated.dispatch(null)
        assertTrue(YoModel.licenseManager.isUnlimited)
        assertTrue(manager.model.isChangePending())
        manager.model.completeSubscriptionChange()

        // An empty list stands for the subscription running out: unlimited turns off and a change
        // is pending again.
        store.purchases.clear()
        store.updated.dispatch(null)
        assertFalse(YoModel.licenseManager.isUnlimited)
        assertTrue(manager.model.isChangePending())
        manager.model.completeSubscriptionChange()
        // Puts back the edition the test changed.
        YoModel.edition = Edition.UNLIMITED
    }
}
