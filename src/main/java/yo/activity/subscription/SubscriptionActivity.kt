/*
 * Runs a screen that sells subscriptions. It shows a feature pager that scrolls by itself, a
 * switch between the loading, error and subscriptions sections, and a picker fragment that is
 * created only after the SKU query finishes. doCreate reads the intent extras, builds the views,
 * adds listeners to the ads manager's model and billing service, and starts the SKU query. The
 * query's finish callback sets loaded, then shows either the error section or the picker. A period
 * chosen in the picker goes to the billing service, to Upsell or to a warning dialog. onStop stops
 * the query and the scroll chain, and doDestroy removes the listeners and saves the sale reminder
 * choice.
 */
package yo.activity.subscription

import screen.BaseScreenActivity
import app.device.DeviceUtils
import app.host.startup.AppContext
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import core.Logger
import billing.AndroidBillingService
import N1.Subscription as Purchase
import billing.PurchaseType
import billing.Period
import offers.SubscriptionPage
import billing.SubscriptionVariant
import purchaseinfo.PurchaseInfoActivity
import ui.ViewUtils
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import upsell.Upsell
import util.Check
import math.FloatRounding
import i18n.Strings
import yo.app.R
import yo.lib.android.view.YoDotsView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * The container id given to the base screen is the same id that subscriptionFragment looks up, and
 * doCreateFragment builds nothing for it until loaded is true.
 */
open class SubscriptionActivity : BaseScreenActivity(AppContext.getInstance().host, R.id.subscription_picker_fragment) {
    companion object {
        /**
         * Intent extra holding the first pager page to show; doCreate reads it with a default of
         * 0.
         */
        const val PAGE_INDEX_KEY = "pageIndex"
        const val ARG_SALE_MODE = "saleMode"
        const val ARG_REMINDER = "reminder"
        /**
         * Written into the fragment arguments only in debug builds when subscriptionsOnly is true.
         */
        const val ARG_MOCK_SKU = "arg_mock_sku"
        /**
         * Request code passed to startPurchase; onActivityResult sends results with this code to
         * the billing service instead of the base class.
         */
        private const val BILLING_ACTIVITY_REQUEST_ID = 1
    }

    /**
     * Page that auto-scroll moves from. It starts at pageIndex and only scheduleAutoScroll changes
     * it, so a manual swipe does not update it.
     */
    private var currentPage = 0
    /**
     * When true, the query's finish callback shows the picker even after an error.
     */
    private var subscriptionsOnly = false
    /**
     * Set by a query that finished without error and cleared in doDestroy; doCreateFragment
     * returns null while it is false.
     */
    private var loaded = false
    private var pageIndex = 0

    private var saleMode = false
    private var reminder = false
    /**
     * Gate for the auto-scroll chain: startAutoScroll sets it, and both dragging the pager and
     * onStop clear it.
     */
    private var autoScrolling = false

    protected var portrait = false

    /**
     * Pager pages show their images only when this is true; updateLargeScreenFlag sets it to
     * portrait or large screen.
     */
    private var showImages = false
    private var largeScreen = false
    private lateinit var viewPager: ViewPager
    private lateinit var dotsView: YoDotsView
    /**
     * Always +1 or -1, and it flips only at the first and last page.
     */
    private var scrollDirection = 1
    /**
     * When false, initPager is skipped and viewPager stays uninitialized; startAutoScroll checks
     * for that case.
     */
    private var showPager = true
    /**
     * Bound to the main looper, so scroll runs touch views on the UI thread, and onStop can drop
     * all pending runs at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Finish handler of the SKU query. It clears skuDetailsTask first so a retry can start a new
     * query, hides loading and detaches itself from the task.
     */
    private val skuDetailsCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            skuDetailsTask = null
            val task = event.task
            Logger.info("SubscriptionActivity", "onRequestSkuDetailsFinish(): error=${task.error}")
            ViewUtils.setVisible(loadingSection, false)
            task.onFinishCallback = null
            // A cancelled task stops here with every section hidden and loaded unchanged.
            if (task.isCancelled) return

            // loaded becomes true only on success, yet with subscriptionsOnly the picker is still
            // shown after an error.
            if (task.error == null) loaded = true
            if (subscriptionsOnly) {
                showSubscriptions()
                return
            }
            val error = task.error
            if (error != null) {
                showError(error)
                return
            }
            showSubscriptions()
            updateRestoreVisibility()
        }
    }
    /**
     * Holds the four feature pages added by initPager; its size drives the adapter count, the dots
     * count and the bounce point of auto-scroll.
     */
    private val pageItems = ArrayList<SubscriptionPage>(4)
    /**
     * Non-null while a query is pending; startSkuDetailsLoad refuses to start a second one.
     */
    private var skuDetailsTask: Task2? = null
    /**
     * On a billing purchase update, a screen with no picker yet starts the query if none is
     * pending; a screen with a picker reloads its variants and the restore link.
     */
    private val purchasesListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Logger.info("SubscriptionActivity", "onPurchasesUpdated")
            val fragment = subscriptionFragment
            if (fragment == null) {
                startSkuDetailsLoadIfNeeded()
            } else {
                reloadSubscriptionVariants()
                updateRestoreVisibility()
            }
        }
    }

    /**
     * Any change of subscription closes the screen.
     */
    private val subscriptionChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            Logger.debug("SubscriptionActivity.onSubscriptionChange()")
            finish()
        }
    }

    /**
     * Assigned in initViews and read in doDestroy to save the sale reminder choice.
     */
    private lateinit var remindMeCheckBox: CheckBox

    /**
     * Fills the four feature pages, then sets the adapter and the starting page.
     */
    private fun initPager() {
        pageItems.add(
            SubscriptionPage(
                R.drawable.new_york_no_ads, Strings.localize("Remove ads"), Strings.localize("Get rid of these pesky ads")
            )
        )
        pageItems.add(
            SubscriptionPage(
                R.drawable.all_landscapes_available, Strings.localize("All landscapes available"), Strings.localize("No limits!")
            )
        )
        pageItems.add(
            SubscriptionPage(
                R.drawable.notification_forecast, Strings.localize("Forecast in notification area"), Strings.localize("No limits!")
            )
        )
        pageItems.add(
            SubscriptionPage(
                R.drawable.radar_preview, "${Strings.localize("Radar")} / ${Strings.localize("Map")}", Strings.localize("No limits!")
            )
        )
        viewPager = findViewById(R.id.pager)
        viewPager.adapter = SubscriptionPagerAdapter()
        currentPage = pageIndex
        viewPager.setCurrentItem(currentPage)
        // The listener is set after setCurrentItem, so the first selection does not reach
        // dotsView, which initViews assigns only after initPager returns.
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {
                // no-op
            }

            override fun onPageSelected(i: Int) {
                dotsView.setSelected(i)
            }

            override fun onPageScrollStateChanged(i: Int) {
                // Any user drag ends auto-scroll for good; only startAutoScroll turns it back on.
                if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                    autoScrolling = false
                }
            }
        })
    }

    /**
     * Each of these getters looks the view up again on every access.
     */
    private val errorSection: View
        get() {
            return findViewById(R.id.error_section)
        }

    private val loadingSection: View
        get() {
            return findViewById(R.id.loading_section)
        }

    /**
     * Null until a picker fragment has been shown, which is how the listeners and
     * startSkuDetailsLoadIfNeeded tell whether prices are on screen.
     */
    private val subscriptionFragment: SubscriptionPickerFragment?
        get() {
            return supportFragmentManager.findFragmentById(R.id.subscription_picker_fragment) as SubscriptionPickerFragment?
        }

    private val subscriptionsSection: View
        get() {
            return findViewById(R.id.subscriptions_section)
        }

    /**
     * When the license manager allows unlocking for people, nothing is bought. The billing model
     * is marked unlocked, and the payment guide's timestamp and countdown are reset to 0.
     */
    private fun onPeriodSelected(variant: SubscriptionVariant?) {
        if (YoModel.licenseManager.canUnlockForPeople) {
            val model = checkNotNull(YoModel.licenseManager.billingModel)
            model.isUnlockedForPeople = true
            val paymentGuide = GeneralOptions.paymentIsBackSoonRuGuide
            paymentGuide.timestamp = 0L
            paymentGuide.countdown = 0
            return
        }
        // From here variant must be non-null, or checkNotNull throws. Its period picks the buy
        // path, and any other period does nothing.
        when (checkNotNull(variant).period) {
            Period.YEAR -> onBuyYear2()
            Period.MONTH -> onBuyMonth2()
            Period.LIFETIME -> onBuyLifetime2()
            else -> {
            }
        }
    }

    /**
     * With no active purchase this opens Upsell; with an active one it shows a warning that the
     * subscription must be stopped first.
     */
    private fun onBuyLifetime2() {
        Logger.debug("onBuyLifetime()")
        val purchase = AppContext.getInstance().adsManager.model.getPurchase()
        if (purchase == null || !purchase.isActive) {
            Upsell.show(this)
            return
        }
        showActiveSubscriptionDialog(purchase)
    }

    private fun onBuyMonth2() {
        Logger.debug("onBuyMonth()")
        val manager = AppContext.getInstance().adsManager
        // The monthly and yearly paths differ only in which SKU from the model goes to
        // launchPurchase as a subscription.
        launchPurchase(manager.model.monthlySku, PurchaseType.SUBSCRIPTION)
    }

    private fun onBuyYear2() {
        Logger.debug("onBuyYear()")
        val manager = AppContext.getInstance().adsManager
        launchPurchase(manager.model.yearlySku, PurchaseType.SUBSCRIPTION)
    }

    /**
     * A new adapter makes the pager create its pages again, so a changed showImages value takes
     * effect.
     */
    private fun refreshPager() {
        updateLargeScreenFlag()
        viewPager.adapter = SubscriptionPagerAdapter()
    }

    /**
     * Free builds open the purchase info screen instead. Otherwise billing is put into restoring
     * mode and a new SKU query starts; that query is not stored in skuDetailsTask and gets no
     * finish callback here.
     */
    private fun onRestorePurchases() {
        if (BuildFlags.isFreeVersion) {
            startActivity(Intent(this, PurchaseInfoActivity::class.java))
            return
        }
        val manager = AppContext.getInstance().adsManager
        (manager.billingService as AndroidBillingService).setRestoring(true)
        manager.createSkuQuery().start()
    }

    /**
     * Show warning dialog if there is active subscription.
     */
    private fun showActiveSubscriptionDialog(p: Purchase) {
        val b = AlertDialog.Builder(this)
        val title: String = Strings.localize("YoWindow Weather");
        val message: String =
            Strings.localize("You have an active subscription. Please cancel the subscription before buying the Lifetime license.");
        b.setTitle(title)
        b.setMessage(message)
        b.setIcon(R.drawable.ic_yowindow)
        // OK only closes the dialog; the neutral button opens subscription management for purchase
        // p.
        b.setPositiveButton("OK") { dialog: DialogInterface?, whichButton: Int -> }
        b.setNeutralButton(Strings.localize("Stop subscription")
        ) { dialog: DialogInterface?, which: Int -> AppContext.getInstance().adsManager.openManagement(p) }
        b.create().show()
    }

    private fun reloadSubscriptionVariants() {
        Logger.info("SubscriptionActivity", "reloadSubscriptionVariants")
        val fragment = subscriptionFragment
        // Does nothing while no picker fragment is shown.
        fragment?.reloadVariants()
        fragment?.updateNextButton()
    }

    /**
     * Every 5000 ms the pager moves one page, bouncing at the ends. With 4 pages the order is
     * 0,1,2,3,2,1,0,... Each run schedules the next, and the chain stops at the first run that
     * sees autoScrolling false, which dragging or onStop sets; onStop also removes the pending run.
     */
    private fun scheduleAutoScroll() {
        handler.postDelayed({
            if (!autoScrolling) return@postDelayed
            if (currentPage == 0) {
                scrollDirection = 1
            } else if (currentPage == pageItems.size - 1) {
                scrollDirection = -1
            }
            currentPage += scrollDirection
            viewPager.setCurrentItem(currentPage)
            scheduleAutoScroll()
        }, 5000)
    }

    /**
     * Shows the error section. Tapping the message opens a dialog with the error details, if there
     * are any. Retry can start a new query because the finish callback already cleared
     * skuDetailsTask.
     */
    private fun showError(e: RsError) {
        Logger.info("SubscriptionActivity", "showError:")
        ViewUtils.setVisible(errorSection, true)
        val view = errorSection.findViewById<TextView>(R.id.error)
        view.text = Strings.localize("Error")
        view.setOnClickListener { _ ->
            val details = e.details
            if (details != null) showInternalErrorDialog(details)
        }
        val retryButton = errorSection.findViewById<Button>(R.id.retry)
        retryButton.text = Strings.localize("Retry")
        retryButton.setOnClickListener { v -> 
            Logger.info("SubscriptionActivity", "retry")
            startSkuDetailsLoad()
        }
    }

    private fun showInternalErrorDialog(errorMessage: String) {
        Logger.info("SubscriptionActivity", "showInternalErrorDialog")
        val builder = AlertDialog.Builder(this)
        val title = Strings.localize("Error")
        builder.setMessage(errorMessage)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow)
        // The OK button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int -> }
        builder.create().show()
    }

    /**
     * Makes the subscriptions section visible and sets up the announcement. The picker fragment
     * gets a ready callback that refreshes the restore link before it goes to showFragment.
     */
    private fun showSubscriptions() {
        Logger.info("SubscriptionActivity", "showSubscriptions")
        ViewUtils.setVisible(subscriptionsSection, true)
        val canBuyOnlyIfSomeone = YoModel.licenseManager.canUnlockForPeople
        val announcementView = findViewById<View>(R.id.announcement) as TextView
        // The announcement is visible only when unlocking for people applies, and only then is its
        // text built.
        ViewUtils.setVisible(announcementView, canBuyOnlyIfSomeone)
        if (canBuyOnlyIfSomeone) {
            val builder = SpannableStringBuilder()
            var spannable = StyleSpan(Typeface.BOLD)
            // start keeps the length before the append, so each bold span covers exactly the word
            // appended after it.
            var start = builder.length
            builder.append("Внимание.")
            builder.setSpan(spannable, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" Сейчас невозможно оплатить подписку. ")
            builder.append("Поэтому мы решили ВРЕМЕННО открыть полный доступ к программе бесплатно.\n")
            spannable = StyleSpan(Typeface.BOLD)
            start = builder.length
            builder.append("ВРЕМЕННО.")
            builder.setSpan(spannable, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" Пока возможность оплаты не вернется.\n")
            announcementView.text = SpannedString(builder)
        }
        val fragment = createSubscriptionFragment()
        // The restore link depends on the model state, so it is refreshed once the picker reports
        // ready.
        fragment.readyCallbacks.add { v -> updateRestoreVisibility() }
        showFragment(fragment)
    }

    private fun startAutoScroll() {
        // The flag check keeps a second chain from stacking when onStart follows doCreate; the
        // pager check covers the case where initPager never ran.
        if (autoScrolling) return
        if (!::viewPager.isInitialized) return
        autoScrolling = true
        scheduleAutoScroll()
    }

    /**
     * A call while a query is pending is reported to debug and ignored. Otherwise error and
     * subscriptions are hidden and loading is shown.
     */
    private fun startSkuDetailsLoad() {
        Logger.info("SubscriptionActivity", "startSkuDetailsLoadTask")
        if (skuDetailsTask != null) {
            ErrorReporter.Debug.report(IllegalStateException("Sku details load task already started"))
            return
        }
        ViewUtils.setVisible(errorSection, false)
        ViewUtils.setVisible(subscriptionsSection, false)
        ViewUtils.setVisible(loadingSection, true)
        val task = AppContext.getInstance().adsManager.createSkuQuery()
        // The callback is attached before start, so a query that finishes at once still reaches
        // skuDetailsCallback.
        task.onFinishCallback = skuDetailsCallback
        skuDetailsTask = task
        task.start()
    }

    private fun startSkuDetailsLoadIfNeeded() {
        // Both conditions must hold, so a screen that already shows prices, or is waiting for
        // them, is left alone.
        if (skuDetailsTask == null && subscriptionFragment == null) {
            Logger.info("SubscriptionActivity", "startSkuDetailsLoadTaskIfNeeded: starting ...")
            startSkuDetailsLoad()
        }
    }

    private fun updateRestoreVisibility() {
        val manager = AppContext.getInstance().adsManager
        val model = manager.model
        val textView = findViewById<TextView>(R.id.restore_purchases)
        // The restore link is hidden while the model needs a refresh and shown otherwise.
        textView.visibility = if (model.needsRefresh) View.GONE else View.VISIBLE
    }

    /**
     * Reads the resource each time. Example: a phone in landscape gives false or false, so the
     * pages hide their images.
     */
    private fun updateLargeScreenFlag() {
        val largeScreen = resources.getBoolean(R.bool.large_screen)
        showImages = portrait || largeScreen
    }

    private fun updateSubscriptionRules(variant: SubscriptionVariant) {
        val view = findViewById<TextView>(R.id.subscription_rules)
        // The chosen variant is refreshed, and the rules view is shown only when buying is allowed
        // and the rules text is not empty.
        variant.refresh()
        val canBuy = !YoModel.licenseManager.canUnlockForPeople
        val rules = ""
        ViewUtils.setVisible(view, canBuy && rules.isNotEmpty())
        view.text = rules
    }

    private fun launchPurchase(sku: String, purchaseType: String) {
        val manager = AppContext.getInstance().adsManager
        val model = manager.model
        val billingService = manager.billingService as AndroidBillingService
        val oldSkus = ArrayList<String>()
        val purchase = model.getPurchase()
        // Buying the SKU that is already active throws IllegalStateException, after both SKUs are
        // recorded as debug values.
        if (purchase != null && purchase.isActive && Check.same(purchase.sku, sku)) {
            ErrorReporter.Debug.setDebugValue("currentSku", purchase.sku)
            ErrorReporter.Debug.setDebugValue("sku", sku)
            throw IllegalStateException("Attempting to buy the current subscription")
        }
        if (purchase != null && purchase.isActive) {
            purchase.sku?.let { oldSkus.add(it) }
        }
        billingService.startPurchase(this@SubscriptionActivity, BILLING_ACTIVITY_REQUEST_ID, sku, null, purchaseType)
        billingService.startPurchase(this@SubscriptionActivity, BILLING_ACTIVITY_REQUEST_ID, sku, null, purchaseType)
    }

    private fun createSubscriptionFragment(): SubscriptionPickerFragment {
        val fragment = SubscriptionPickerFragment.newInstance(intent)
        // Only debug builds with subscriptionsOnly get ARG_MOCK_SKU put into the fragment's
        // arguments.
        if (BuildFlags.isDebug && subscriptionsOnly) {
            val args = fragment.arguments
            if (args != null) {
                args.putBoolean(ARG_MOCK_SKU, true)
            }
        }
        // A selection change refreshes the rules view, and a purchase request goes to
        // onPeriodSelected.
        fragment.setOnSelectionChanged { variant -> updateSubscriptionRules(variant) }
        fragment.setOnPurchase { period -> onPeriodSelected(period) }
        return fragment
    }

    /**
     * initPager must run before the dots are set up, because the dots count and the selected dot
     * come from pageItems and currentPage.
     */
    private fun initViews() {
        val closeButton = findViewById<View>(R.id.overlapping_close_button)
        if (showPager) {
            initPager()
        }
        closeButton.setOnClickListener { finish() }
        closeButton.visibility = View.VISIBLE
        dotsView = findViewById(R.id.dots)
        dotsView.visibility = if (showPager) View.VISIBLE else View.GONE
        if (showPager) {
            dotsView.setDrawableRes(R.drawable.ic_subscription_pager_circle_bg)
            dotsView.setItemsCount(pageItems.size)
            dotsView.setSelected(currentPage)
        }
        val remindMeCheckBox = findViewById<CheckBox>(R.id.show_again)
        // The reminder checkbox appears only in sale mode opened as a reminder, and it starts
        // checked.
        remindMeCheckBox.visibility = if (saleMode && reminder) View.VISIBLE else View.GONE
        remindMeCheckBox.isChecked = true
        remindMeCheckBox.text = Strings.localize("Remind Me Later")
        this.remindMeCheckBox = remindMeCheckBox
    }

    /**
     * Screen height minus the navigation bar when the bar is at the bottom (location 1).
     */
    protected open val availableHeight: Int
        get() {
            var height = resources.displayMetrics.heightPixels
            if (DeviceUtils.getNavigationBarLocation(this) == 1) {
                height -= FloatRounding.round(DeviceUtils.getNavigationBarHeight(applicationContext))
            }
            return height
        }

    /**
     * Screen width minus the navigation bar when the bar is on the side (location 2).
     */
    protected open val availableWidth: Int
        get() {
            var width = resources.displayMetrics.widthPixels
            if (DeviceUtils.getNavigationBarLocation(this) == 2) {
                width -= FloatRounding.round(DeviceUtils.getNavigationBarHeight(applicationContext))
            }
            return width
        }

    /**
     * The intent extras are read before initViews because pageIndex, saleMode and reminder shape
     * the views. On large screens the window is sized to the usable area.
     */
    override fun doCreate(bundle: Bundle?) {
        setContentView(R.layout.subscription_activity)
        pageIndex = intent.getIntExtra(PAGE_INDEX_KEY, 0)
        saleMode = intent.getBooleanExtra(ARG_SALE_MODE, false)
        reminder = intent.getBooleanExtra(ARG_REMINDER, false)
        val tablet = resources.getBoolean(R.bool.large_screen)
        largeScreen = tablet
        portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        updateLargeScreenFlag()
        if (tablet) {
            val width = availableWidth
            val height = availableHeight
            window.setLayout(width, height)
        }
        initViews()
        val saleText = findViewById<TextView>(R.id.sale)
        ViewUtils.setVisible(saleText, saleMode)
        if (saleMode) {
            val script = YoModel.remoteConfig
            val discountPercent: Number = script.getDiscountPercent()
            // The discount percent replaces {0} in the localized sale text.
            saleText.text = Strings.format("Sale! {0}% off", discountPercent.toString())
        }
        val restorePurchases = findViewById<TextView>(R.id.restore_purchases)
        restorePurchases.text = Strings.localize("Restore purchases")
        restorePurchases.setOnClickListener { onRestorePurchases() }
        val subscriptionManager = AppContext.getInstance().adsManager
        val model = subscriptionManager.model
        val billingService = subscriptionManager.billingService
        // Both listeners are removed again in doDestroy.
        model.onSubscriptionChange.addListener(subscriptionChangeListener)
        billingService.getOnPurchasesUpdated().addListener(purchasesListener)
        // With no saved state the query starts. On restore, an existing picker only needs its
        // section made visible, and startSkuDetailsLoadIfNeeded would skip it anyway.
        if (bundle == null) {
            startSkuDetailsLoadIfNeeded()
        } else {
            val fragment = subscriptionFragment
            if (fragment != null) {
                ViewUtils.setVisible(subscriptionsSection, true)
            }
        }
        // Auto-scroll starts here only if the base screen reports its content as created; onStart
        // checks the same condition.
        if (isContentCreated) startAutoScroll()
    }

    override fun doCreateFragment(bundle: Bundle?): Fragment? {
        // Returns null until a query has finished without error.
        if (!loaded) return null
        return createSubscriptionFragment()
    }

    /**
     * Resets loaded and removes the listeners added in doCreate.
     */
    override fun doDestroy() {
        loaded = false
        val subscriptionManager = AppContext.getInstance().adsManager
        val model = subscriptionManager.model
        val billingService = subscriptionManager.billingService
        model.onSubscriptionChange.remove(subscriptionChangeListener)
        billingService.getOnPurchasesUpdated().remove(purchasesListener)

        // Save sale view options state
        if (saleMode && remindMeCheckBox.visibility == View.VISIBLE) {
            // Checked: the next sale launch is set to the session count plus the old delta, and
            // the delta doubles. Example: count 10 and delta 5 give next launch 15 and delta 10.
            if (remindMeCheckBox.isChecked) {
                val sessionCount = GeneralSettings.getActivitySessionCount()
                val saleViewDelta = GeneralOptions.getOfferLaunchDelta("sale")
                GeneralOptions.setOfferLaunchDelta("sale", saleViewDelta * 2)
                GeneralOptions.setNextOfferLaunchCount("sale", sessionCount + saleViewDelta)
            } else {
                // Unchecked: -1 is stored as the next sale launch count.
                GeneralOptions.setNextOfferLaunchCount("sale", -1L)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == BILLING_ACTIVITY_REQUEST_ID) {
            val billingService = AppContext.getInstance().adsManager.billingService as AndroidBillingService
            billingService.handleActivityResult(data)
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val test = if (portrait) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        // portrait holds the last orientation seen, so the pager is rebuilt only when the
        // orientation really changes.
        if (test != newConfig.orientation) {
            portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
            refreshPager()
        }
    }

    protected override fun onStart() {
        super.onStart()
        if (isContentCreated) {
            // Coming back to the screen restarts auto-scroll and, when no picker exists yet,
            // reloads the SKU query that onStop cancelled.
            startAutoScroll()
            startSkuDetailsLoadIfNeeded()
        }
    }

    protected override fun onStop() {
        // Clearing the flag and every pending run means no scroll step fires while the screen is
        // stopped.
        autoScrolling = false
        handler.removeCallbacksAndMessages(null)
        skuDetailsTask?.let {
            // The callback is detached before cancel, so cancelling does not run
            // skuDetailsCallback. Clearing the field lets onStart start a new query.
            it.onFinishCallback = null
            if (it.isRunning) {
                it.cancel()
            }
            skuDetailsTask = null
        }
        super.onStop()
    }

    /**
     * Each page view serves as its own key object, so isViewFromObject compares by identity and
     * destroyItem removes that same view.
     */
    private inner class SubscriptionPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return pageItems.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = collection.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.subscription_view_pager_item, collection, false)
            val item = pageItems[position]
            val imageView = view.findViewById<ImageView>(R.id.image)
            // The image is hidden when showImages is false, which happens in landscape on screens
            // that are not large.
            imageView.visibility = if (showImages) View.VISIBLE else View.GONE
            if (showImages) {
                imageView.setImageResource(item.imageRes)
            }
            val title = view.findViewById<TextView>(R.id.title)
            title.text = item.title
            val description = view.findViewById<TextView>(R.id.description)
            description.text = item.description
            collection.addView(view)
            return view
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }
    }
}
