/*
 * Shows a dialog when the ads manager's subscription model has a change pending and
 * isUnlockedForPeople is false. With no purchase, the dialog says the subscription is over and
 * offers to subscribe again; with one, it thanks the user. start() subscribes to
 * onSubscriptionChange, checks at once, then asks the billing service for a check. Every later
 * change event runs the same check through refresh. Each dialog pauses the window through
 * onBeforeNativeWindowOpen, and its dismissal resumes it through onAfterNativePopupClosed.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import app.host.startup.AppContext
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import billing.PermissionUtils
import i18n.Strings
import yo.app.R

/**
 * Controls subscription changes to update ui on subscription switch changes
 */
class SubscriptionDialogController(private val fragment: MainFragment) {
    private val activity: Activity
        get() {
            return fragment.requireActivity()
        }

    private val subscriptionListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            handle(event as Event?)
        }

        fun handle(event: Event?) {
            refresh(this@SubscriptionDialogController)
        }
    }

    private fun checkSubscription() {
        val subscriptionModel = AppContext.getInstance().adsManager.model
        // Nothing is shown when no change is pending or when isUnlockedForPeople is true. For
        // example, a pending change with a purchase and no unlock leads to the thanks dialog.
        if ((!(subscriptionModel.isChangePending()) || subscriptionModel.isUnlockedForPeople)) {
            return
        }
        if (subscriptionModel.getPurchase() == null) {
            showCancelledDialog()
        } else {
            showThanksDialog()
        }
        // The change is marked complete right after the dialog opens, without waiting for the
        // user's answer.
        subscriptionModel.completeSubscriptionChange()
    }

    private fun showCancelledDialog() {
        Log2.debug("openSubscriptionCancelledResponseDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Strings.localize("Your subscription is over.") + " " + Strings.localize("Would you like to subscribe again?"))
        builder.setTitle("YoWindow")
        builder.setIcon(R.drawable.ic_yowindow)
        builder.setPositiveButton(Strings.localize("Yes")) { dialog, which -> onCancelledConfirmed(this, dialog, which) }
        builder.setNegativeButton(Strings.localize("No")) { dialog, which -> onCancelledDeclined(dialog, which) }
        // Dismissal follows either button or the back key, so the window is always resumed.
        builder.setOnDismissListener { dialog ->  onCancelledDismissed(this, dialog) }
        builder.create().show()
    }

    private fun showThanksDialog() {
        Log2.debug("openSubscriptionThanksDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(activity)
        val title = Strings.localize("YoWindow Unlimited")
        // trimIndent leaves the activation line plus one newline, and the added newline makes an
        // empty line before the thanks sentences.
        builder.setMessage("" + """
            ${Strings.localize("Subscription activated.")}
            
            """.trimIndent() + "\n" + Strings.localize("Thank you for supporting the project.") + " " + Strings.localize("Enjoy YoWindow with no limitations!") + " :-)")
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow)
        // OK only closes the dialog; the dismiss listener set on the created dialog resumes the
        // window.
        builder.setPositiveButton("OK") { dialog, which -> onThanksConfirmed(dialog, which) }
        val dialog = builder.create()
        dialog.setOnDismissListener { dismissedDialog -> onThanksDismissed(this, dismissedDialog) }
        dialog.show()
    }

    private fun subscribeAgain() {
        fragment.openSubscriptionFromMenu(0)
    }

    fun register() {
        AppContext.getInstance().adsManager.model.onSubscriptionChange.remove2(subscriptionListener)
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int) {
        PermissionUtils.handleActivityResult(fragment.requireActivity(), requestCode, resultCode)
    }

    fun enableSubscriptionCheck() {
        AppContext.getInstance().adsManager.billingService.requestSubscriptionCheck(true)
    }

    /**
     * The listener is added before the first check and the billing request, so a change that the
     * request reports reaches this controller. MainFragment calls this once, from resumeStartup.
     */
    fun start() {
        val subscriptionManager = AppContext.getInstance().adsManager
        val subscriptionModel = subscriptionManager.model
        subscriptionModel.onSubscriptionChange.add2(subscriptionListener)
        checkSubscription()
        subscriptionManager.billingService.requestSubscriptionCheck(true)
    }

    companion object {
        /**
         * The event's content is ignored; each change event simply re-runs checkSubscription.
         */
        fun refresh(v: SubscriptionDialogController) {
            v.checkSubscription()
        }

        /**
         * Yes opens the subscription screen on its first page (index 0).
         */
        private fun onCancelledConfirmed(v: SubscriptionDialogController, dialog: DialogInterface, which: Int) {
            v.subscribeAgain()
        }

        private fun onCancelledDeclined(dialog: DialogInterface, which: Int) {
        }

        private fun onCancelledDismissed(v: SubscriptionDialogController, dialog: DialogInterface) {
            v.fragment.onAfterNativePopupClosed()
        }

        private fun onThanksConfirmed(dialog: DialogInterface, which: Int) {
        }

        private fun onThanksDismissed(v: SubscriptionDialogController, dialog: DialogInterface) {
            v.fragment.onAfterNativePopupClosed()
        }
    }
}
