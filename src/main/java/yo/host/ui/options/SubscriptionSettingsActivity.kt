/*
 * Shows the subscription screen, where the user can see the current subscription's state, open
 * subscription management, or switch a monthly plan to the yearly one. reflectModel reads the
 * purchase from the ads manager's model, sets which sections are visible and rebuilds the shared
 * plans list, which PlanAdapter draws into the ListView. reflectModel runs on creation, when the
 * SKU query finishes and on every purchase update from the billing service, and the last two are
 * each followed by notifyDataSetChanged. Tapping a row goes through selectPlan, which leaves
 * exactly one plan checked and enables the change button only for the yearly row. That button
 * starts a purchase whose result returns through onActivityResult to the billing service.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.host.startup.AppContext
import billing.AndroidBillingService
import billing.PurchaseType
import billing.SkuDetailsItem
import app.bridge.BuildFlags
import i18n.Strings
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import screen.BaseScreenActivity
import util.ListenerUtils
import yo.app.R
import yo.lib.android.view.CheckedPropertyView

class SubscriptionSettingsActivity : BaseScreenActivity(AppContext.getInstance().host) {
    private lateinit var subscriptionsAdapter: PlanAdapter
    private var planList: ListView? = null

    /**
     * Shared by reflectModel (which rebuilds it), selectPlan (which flips isChecked) and
     * PlanAdapter (which renders it); index 0 is the monthly plan and index 1 the yearly one
     * whenever the list is filled.
     */
    private val plans = ArrayList<PlanItem>()

    private lateinit var updateSubscriptionButton: Button
    private lateinit var restoreSubscriptionButton: Button
    private lateinit var cancelSubscriptionButton: TextView

    private lateinit var subscriptionSection: View

    /**
     * Both this and restoreSubscription hand the current purchase to the manager's openManagement;
     * with no purchase, error throws IllegalStateException and nothing opens.
     */
    private fun cancelSubscription() {
        val context = AppContext.getInstance()
        val manager = context.adsManager
        val purchase = manager.model.getPurchase() ?: error("No subscription, can't cancel")
        manager.openManagement(purchase)
    }

    /**
     * Checks only the row at index and unchecks the rest. For example, index 1 checks yearly and
     * enables the button, while index 0 disables it, as does an index matching no row.
     */
    private fun selectPlan(index: Int) {
        var selectedIndex = -1
        for(i in plans.indices) {
            val plan = plans[i]
            plan.isChecked = i == index
            if (plan.isChecked) {
                selectedIndex = i
            }
        }
        updateSubscriptionButton.isEnabled = selectedIndex == 1
    }

    private fun restoreSubscription() {
        val context = AppContext.getInstance()
        val manager = context.adsManager
        val purchase = manager.model.getPurchase() ?: error("No subscription, can't restore")
        manager.openManagement(purchase)
    }

    private fun startUpdateSubscription() {
        Logger.log("onUpdateSubscription")
        val context = AppContext.getInstance()
        val manager = context.adsManager
        val model = manager.model
        val skuList: MutableList<String> = ArrayList()
        skuList.add(model.monthlySku)
        val billing = manager.billingService as AndroidBillingService
        val sku = model.yearlySku
        // Null when there is no current purchase, so the purchase then has no plan to replace.
        val oldSku = model.getPurchase()?.sku
        // The current subscription, if any, is passed as the old SKU so the monthly plan is
        // replaced by the yearly one rather than bought alongside it.
        billing.startPurchase(this, UPDATE_SUBSCRIPTION_REQUEST_CODE, sku, oldSku, PurchaseType.SUBSCRIPTION)
    }

    private fun reflectModel() {
        val context = AppContext.getInstance()
        val manager = context.adsManager
        val model = manager.model
        val purchase = model.getPurchase()
        // Counts as cancelled when there is no purchase or it is not auto-renewing; the cancelled
        // banner also requires a purchase, so it shows only for an existing, non-renewing
        // subscription.
        val subscriptionCancelled = !(purchase?.isAutoRenewing ?: false)
        findViewById<View>(R.id.subscription_cancelled_section).visibility = if (purchase != null && subscriptionCancelled) View.VISIBLE else View.GONE

        val hasCurrentSubscription = purchase != null
        val hasCurrentMonthlySubscription = purchase?.sku == model.monthlySku
        Logger.logFormatted("SubscriptionSettingsActivity", "reflectModel: current sub=%s, cancelled=%b", purchase?.sku, subscriptionCancelled)
        cancelSubscriptionButton.visibility = if (hasCurrentSubscription && !subscriptionCancelled) View.VISIBLE else View.GONE
        // A yearly subscriber sees no plan section, and the early return below leaves plans empty
        // so the list draws no rows.
        val showSubscription = !hasCurrentSubscription || hasCurrentMonthlySubscription
        subscriptionSection.visibility = if (showSubscription) View.VISIBLE else View.GONE
        // Rebuilding from scratch means each refresh resets the selection to the yearly row,
        // discarding any choice the user made.
        plans.clear()
        if (!showSubscription) return
        val skuList = manager.skuDetails

        ListenerUtils.findFirst(skuList, object : ListenerUtils.Filter() {
            override fun test(): Boolean {
                return model.monthlySku == (checkNotNull(item) as SkuDetailsItem).sku
            }
        }) as SkuDetailsItem?
        val monthlyPlanItem = PlanItem(Strings.translate("1 Month") + " ", Strings.translate("Current plan"))
        monthlyPlanItem.isChecked = false
        plans.add(monthlyPlanItem)

        ListenerUtils.findFirst(skuList, object : ListenerUtils.Filter() {
            override fun test(): Boolean {
                return model.yearlySku == (checkNotNull(item) as SkuDetailsItem).sku
            }
        }) as SkuDetailsItem?
        val yearPlanItem = PlanItem(Strings.translate("1 Year") + " ", "")
        yearPlanItem.isChecked = true
        plans.add(yearPlanItem)
        if (BuildFlags.debug) {
            Toast.makeText(this, "Sku NOT loaded yet", Toast.LENGTH_SHORT).show()
        }
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val abar = supportActionBar
        abar ?: throw error("Required value was null.")
        abar.setDisplayHomeAsUpEnabled(true)
        title = Strings.translate("Subscription")
        updateSubscriptionButton = findViewById(R.id.update_subscription_button)
        updateSubscriptionButton.text = Strings.translate("Change plan")
        updateSubscriptionButton.setOnClickListener(::onUpdateClick)
        findViewById<TextView>(R.id.subscription_cancelled).text = Strings.translate("Your subscription was cancelled")
        var restoreSubscriptionText = Strings.translate("Update subscription")
        // Falls back to the "Update subscription" label when no translation exists for "Restore
        // subscription".
        if(Strings.findTranslation("Restore subscription") != null) {
            restoreSubscriptionText = Strings.translate("Restore subscription")
        }


        restoreSubscriptionButton = findViewById(R.id.restore_subscription_button)
        restoreSubscriptionButton.text = restoreSubscriptionText
        restoreSubscriptionButton.setOnClickListener(::onRestoreClick)

        cancelSubscriptionButton = findViewById(R.id.cancel_subscription_button)
        cancelSubscriptionButton.text = Strings.translate("Cancel subscription")
        cancelSubscriptionButton.setOnClickListener(::onCancelClick)
        subscriptionSection = findViewById(R.id.subscription_plan_section)
        findViewById<TextView>(R.id.subscription_plan_title).text = Strings.translate("Subscription plan")
        val context = AppContext.getInstance()
        val manager = context.adsManager
        // Registered before the adapter is created, and the listener calls notifyDataSetChanged on
        // that adapter; removed again in doDestroy so the billing service stops calling into a
        // destroyed screen.
        manager.billingService.getOnPurchasesUpdated().add(purchaseListener)
        reflectModel()
        subscriptionsAdapter = PlanAdapter()
        planList = findViewById(R.id.plan_list)
        planList?.adapter = subscriptionsAdapter
        // The query finishes asynchronously; addOnce fires a single refresh so the plan rows and
        // sections reflect the loaded SKU details.
        val skuLoadTask = manager.createSkuQuery()
        val activity: Activity = this
        skuLoadTask.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                if (BuildFlags.debug) {
                    Toast.makeText(activity, "Sku loaded", Toast.LENGTH_SHORT).show()
                }
                reflectModel()
                subscriptionsAdapter.notifyDataSetChanged()
            }
        })
        skuLoadTask.start()
    }

    override fun doDestroy() {
        val context = AppContext.getInstance()
        val manager = context.adsManager
        manager.billingService.getOnPurchasesUpdated().remove(purchaseListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // when subscription updates
        if (requestCode == UPDATE_SUBSCRIPTION_REQUEST_CODE) {
            val service = AppContext.getInstance().adsManager.billingService as AndroidBillingService
            service.handleActivityResult(data)
            return
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        val manager = AppContext.getInstance().adsManager
        // Asks for a fresh subscription check on each return to the screen, but only once the
        // manager reports it has started.
        if (manager.started) {
            manager.billingService.requestSubscriptionCheck(true)
        }
    }


    /**
     * Fires on any purchase change, re-reads the model and redraws the list so visibility and rows
     * match the new purchase.
     */
    private val purchaseListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Logger.log("onPurchasesUpdated")
            reflectModel()
            subscriptionsAdapter.notifyDataSetChanged()
        }
    }

    private fun onCancelClick(view: View) {
        cancelSubscription()
    }

    private fun onRestoreClick(view: View) {
        restoreSubscription()
    }

    private fun onUpdateClick(view: View) {
        startUpdateSubscription()
    }

    /**
     * One row of the plan list; isChecked is the only mutable part and is the selection that
     * selectPlan keeps exclusive.
     */
    private class PlanItem(
        val title: String,
        val summary: String?
    ) {
        var isChecked = false
    }


    /**
     * An inner class so it reads the activity's plans directly; positions map one to one onto
     * plans indices.
     */
    private inner class PlanAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return plans.size
        }

        override fun getItem(position: Int): Any {
            return plans[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given, otherwise inflates a new one; the cast
            // below requires the layout's root to be a CheckedPropertyView.
            val view = convertView ?: (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.subscription_plan_list_item, parent, false)
            val plan = plans[position]
            val checkedPropertyView = view as CheckedPropertyView
            checkedPropertyView.setTitle(plan.title)
            checkedPropertyView.setSummary(plan.summary)
            // Detaching the old listener first keeps setChecked from firing a callback left by a
            // recycled row for another position, which would call selectPlan and trigger another
            // redraw.
            checkedPropertyView.setOnCheckedChangeListener(null)
            checkedPropertyView.setChecked(plan.isChecked)
            checkedPropertyView.setOnCheckedChangeListener { buttonView, isChecked-> onPlanCheckedChanged(position, buttonView, isChecked) }
            // A tap anywhere on the row checks it.
            checkedPropertyView.setOnClickListener { checkPlanView(it) }
            return checkedPropertyView
        }

        private fun checkPlanView(view: View) {
            (view as CheckedPropertyView).setChecked(true)
        }

        /**
         * The isChecked argument is ignored: any change selects index, so unchecking the checked
         * row selects it again and it stays checked after the redraw.
         */
        private fun onPlanCheckedChanged(index: Int, button: CompoundButton, isChecked: Boolean ) {
            selectPlan(index)
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Ties the purchase started in startUpdateSubscription to its result in onActivityResult.
         */
        private const val UPDATE_SUBSCRIPTION_REQUEST_CODE = 1
    }
}
