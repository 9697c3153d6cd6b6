package notification

import app.billing.BillingModel
import rs.lib.mp.event.Signal

/**
 * Where the notification side finds the app's billing model, and the switch that tells the
 * notifications to redraw when what the user owns has changed.
 */
object NotificationHolder {
    /** The app's one billing model, the one the licence manager reads. */
    @JvmStatic
    val billingModel: BillingModel
        get() = BillingModel.SUBSCRIPTION

    @JvmStatic
    val controller = Controller()

    /**
     * Notifications that show paid content listen to [onInvalidate] and redraw.
     */
    class Controller {
        @JvmField
        val onInvalidate = Signal<Any?>()

        fun invalidate() {
            onInvalidate.dispatch(null)
        }
    }
}
