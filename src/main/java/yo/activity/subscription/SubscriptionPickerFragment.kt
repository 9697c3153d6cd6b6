/*
 * Builds up to three subscription choices (yearly, monthly, lifetime) from the ads manager's
 * purchase data, shows them as selectable rows, and reports the user's pick and purchase request
 * through callbacks set by the host. doCreateView fills variants with buildVariants, inflates the
 * layout, and, unless the license manager can unlock for people, creates one row per variant with
 * showVariants and preselects one with updateVariantViews. Rows and radio buttons are recorded in
 * variantViews and radioButtons in variant order, so index i in each list refers to the same
 * choice. Every selection goes through selectVariant, which stores it, notifies onSelectionChanged
 * and re-evaluates the Next button. Applying a coupon stores the code and rebuilds the variant
 * data, rewriting the existing rows without inflating new ones.
 */
package yo.activity.subscription

import ui.BaseFragment
import core.Logger
import ui.ViewUtils
import util.Check
import androidx.core.view.children
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.host.startup.AppContext
import billing.Period
import billing.SkuDetailsItem
import rs.lib.mp.event.Signal
import billing.SubscriptionVariant
import org.json.JSONArray
import org.json.JSONException
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import java.io.IOException

class SubscriptionPickerFragment : BaseFragment() {

    companion object {
        /**
         * Copies the intent's extras as fragment arguments, which is where isSaleMode and
         * isMockMode read their flags; with no extras, arguments is null and both flags read
         * false.
         */
        fun newInstance(intent: Intent): SubscriptionPickerFragment {
            val fragment = SubscriptionPickerFragment()
            fragment.arguments = intent.extras
            return fragment
        }

        /**
         * Boolean argument keys read by isMockMode and isSaleMode; a missing key reads as false.
         */
        private const val PARAM_MOCK_SKU = "arg_mock_sku"
        private const val PARAM_SALE_MODE = "saleMode"
    }

    private var logTag = ""

    /** Dispatched when the picker's view has been made. */
    val readyCallbacks = Signal<Any?>()

    init {
        logTag = "SubscriptionPickerFragment"
    }

    /**
     * Set in doCreateView; nextButton and the variant rows are looked up under it, so touching
     * them before the view is created throws for an uninitialized lateinit.
     */
    private lateinit var root: ViewGroup
    lateinit var couponEdit: EditText
    /**
     * variants, radioButtons and variantViews are parallel lists indexed alike; radioButtons stays
     * empty when the row layout has no radio container.
     */
    private val variants = mutableListOf<SubscriptionVariant>()
    private val radioButtons = mutableListOf<View>()
    private val variantViews = mutableListOf<View>()
    /**
     * Null until the first selection; updateVariantViews uses its period to find the same choice
     * again after variants are rebuilt.
     */
    private var selectedVariant: SubscriptionVariant? = null
    private var onSelectionChanged: ((SubscriptionVariant) -> Unit)? = null
    private var onPurchase: ((SubscriptionVariant?) -> Unit)? = null

    /**
     * Looked up under root on every access rather than cached.
     */
    private val nextButton: Button
        get() = root.findViewById(R.id.button)

    val isBottomBarHidden: Boolean
        get() = false

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Variants are built before inflation so showVariants below has data to create rows from.
        buildVariants()
        root = inflater.inflate(
            R.layout.subscription_picker_fragment,
            container,
            false,
        ) as ViewGroup
        nextButton.text = Strings.get("Next")
        // When unlocking for people is possible, the label changes, no variant rows are created,
        // and updateNextButton keeps the button enabled.
        if (YoModel.licenseManager.canUnlockForPeople) {
            nextButton.text = Strings.get("Remove limitations")
        }
        // Passes the current selection, which is null if nothing has been selected yet.
        nextButton.setOnClickListener { onPurchase?.invoke(selectedVariant) }
        updateNextButton()

        if (!YoModel.licenseManager.canUnlockForPeople) {
            showVariants()
            updateVariantViews()
        }

        // The coupon group is visible for only one store value; elsewhere it is GONE, although its
        // listeners below are still wired.
        root.findViewById<ViewGroup>(R.id.coupon_group).visibility = if (YoModel.store == Store.HUAWEI) View.VISIBLE else View.GONE
        couponEdit = root.findViewById(R.id.coupon)
        couponEdit.hint = Strings.get("Coupon")
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs after applyCoupon.
        couponEdit.setOnEditorActionListener { _, i, _ -> if (i == EditorInfo.IME_ACTION_DONE) applyCoupon(); false }
        val applyCouponButton = root.findViewById<TextView>(R.id.apply_coupon)
        applyCouponButton.text = Strings.get("Apply")
        applyCouponButton.setOnClickListener { applyCoupon() }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fires only once the view exists, so listeners can call reloadVariants or
        // updateNextButton, which both touch root.
        readyCallbacks.dispatch(null)
    }

    private fun applyCoupon() {
        // Stores the typed text on the ads manager's model, then rebuilds; an empty field stores
        // an empty string.
        AppContext.getInstance().adsManager.model.promoCode = couponEdit.text.toString()
        reloadVariants()
    }

    /**
     * Rebuilds variant data and rewrites the text of the rows already shown, then reselects; the
     * number of rows stays as first inflated.
     */
    fun reloadVariants() {
        Logger.i(logTag, "reloadVariants")
        buildVariants()
        updateVariantViews()
    }

    /**
     * The dimensions are already in pixels, so COMPLEX_UNIT_PX applies them unscaled; duration and
     * price share the top size.
     */
    private fun applyHighlightTextSizes(variantView: View) {
        val topTextSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_top_text_size)
        val bottomTextSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_bottom_text_size)
        variantView.findViewById<TextView>(R.id.duration).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize.toFloat())
        variantView.findViewById<TextView>(R.id.price).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize.toFloat())
        variantView.findViewById<TextView>(R.id.summary).setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize.toFloat())
    }

    private fun showVariants() {
        Logger.i(logTag, "showVariants: count=${variants.size}")
        // The first YEAR variant is highlighted; buildVariants always adds YEAR first, so this
        // ends at 0 whenever variants is non-empty.
        var highlightedIndex = -1
        for ((i, variant) in variants.withIndex()) {
            if (variant.period == Period.YEAR) {
                highlightedIndex = i
                break
            }
        }
        // Cleared so repeated calls leave no stale entries whose indices no longer match variants.
        radioButtons.clear()
        variantViews.clear()
        val variantsLayout = root.findViewById<ViewGroup>(R.id.variants)
        variantsLayout.removeAllViews()
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var i = 0
        for (variant in variants) {
            var layout = R.layout.subscription_variant_layout_with_radio
            // buildVariants returns after the yearly variant in sale mode, so sale mode always
            // yields exactly one variant and uses the row layout without a radio.
            if (isSaleMode && variants.size == 1) {
                layout = R.layout.subscription_variant_layout
            }
            // Inflated with root only for layout params; it is attached to variantsLayout below.
            val variantView = inflater.inflate(layout, root, false)
            // Registers the row, and its radio if any, at the same index as the variant.
            bindVariantView(variantView)

            // Apply highlight text sizes if this is the highlighted variant
            if (highlightedIndex == i && !isSaleMode) {
                applyHighlightTextSizes(variantView)
            }

            variantsLayout.addView(variantView)
            i++
        }
    }

    fun updateNextButton() {
        val button = nextButton
        // Enabled when unlocking for people is possible, or when SKU items are loaded and the
        // selected variant is available; with no selection, null?.isAvailable == true is false, so
        // the button is disabled.
        button.isEnabled = YoModel.licenseManager.canUnlockForPeople || (variantItems.isNotEmpty() && selectedVariant?.isAvailable == true)
    }

    private fun updateVariantViews() {
        // Returns when no rows were inflated, as in the unlock-for-people case.
        if (variantViews.size == 0) return
        for ((index, variant) in variants.withIndex()) {
            bindVariantText(variantViews[index], variant)
        }
        // Without a previous selection the first variant gets selected
        var selectedIndex = 0
        // With a prior choice, look for the rebuilt variant with the same period; -1 means none
        // matched and nothing is clicked.
        selectedVariant?.let { sel ->
            selectedIndex = -1
            for ((i, v) in variants.withIndex()) {
                if (v.period == sel.period) {
                    selectedIndex = i
                    break
                }
            }
        }
        if (selectedIndex >= 0) {
            // performClick runs the radio's or row's click listener, which marks it and calls
            // selectVariant; the radio is used whenever rows have radios.
            if (radioButtons.isNotEmpty()) {
                radioButtons[selectedIndex].performClick()
            } else {
                variantViews[selectedIndex].performClick()
            }
        }
    }

    fun setOnSelectionChanged(listener: ((SubscriptionVariant) -> Unit)?) {
        onSelectionChanged = listener
    }

    fun setOnPurchase(listener: ((SubscriptionVariant?) -> Unit)?) {
        onPurchase = listener
    }

    /**
     * Mock mode reads items from a bundled asset instead of the ads manager's SKU details.
     */
    private val variantItems: List<SkuDetailsItem>
        get() = if (isMockMode) loadMockItems() else AppContext.getInstance().adsManager.skuDetails

    private val isSaleMode: Boolean
        get() = arguments?.getBoolean(PARAM_SALE_MODE, false) ?: false

    /**
     * A variant is available only when its SKU is found in the ads manager's SKU details and is
     * not the active purchase; e.g. yearly SKU found and the active purchase is the monthly SKU
     * gives YEAR available and MONTH unavailable.
     */
    private fun buildVariants() {
        val controlDraw = AppContext.getInstance().adsManager.model
        val purchase = controlDraw.getPurchase()
        variants.clear()
        var recommendedSet = false
        run {
            val yearlyIndex = findIndex(controlDraw.yearlySku)
            recommendedSet = yearlyIndex != -1
            // An active yearly purchase makes YEAR unavailable even though its SKU exists.
            if (purchase != null && purchase.sku == controlDraw.yearlySku && purchase.isActive) {
                recommendedSet = false
            }

            // 1 year
            val variant = SubscriptionVariant(Period.YEAR)
            variant.duration = Strings.get("1 Year")
            variant.isAvailable = recommendedSet
            trackVariant(variant)
            variants.add(variant)
        }

        // Sale mode offers only the yearly variant.
        if (isSaleMode) return

        run {
            // 1 month
            val monthlyIndex = findIndex(controlDraw.monthlySku)
            recommendedSet = monthlyIndex != -1
            if (purchase != null && Check.areEqual(purchase.sku, controlDraw.monthlySku) && purchase.isActive) {
                recommendedSet = false
            }

            val variant = SubscriptionVariant(Period.MONTH)
            variant.duration = Strings.get("1 Month")
            variant.isAvailable = recommendedSet
            trackVariant(variant)
            variants.add(variant)
        }

        // skip lifetime for Huawei
        if (YoModel.store == Store.HUAWEI) return

        run {
            val variant = SubscriptionVariant(Period.LIFETIME)
            // Availability here uses the same monthly SKU lookup and active-purchase test as the
            // MONTH variant.
            val monthlyIndex = findIndex(controlDraw.monthlySku)
            recommendedSet = monthlyIndex != -1
            if (purchase != null && Check.areEqual(purchase.sku, controlDraw.monthlySku) && purchase.isActive) {
                recommendedSet = false
            }
            // The price comes from a remote config key; a null result shows "?".
            val price = YoModel.remoteConfig.getString("full_version_price")
            variant.duration = Strings.get("Lifetime")
            variant.summary = Strings.get("One time payment")
            variant.price = price ?: "?"
            variant.isAvailable = recommendedSet
            trackVariant(variant)
            variants.add(variant)
        }
    }

    /**
     * Linear search by SKU in the ads manager's SKU details; returns -1 when absent, including on
     * an empty list.
     */
    private fun findIndex(sku: String): Int {
        for ((i, item) in AppContext.getInstance().adsManager.skuDetails.withIndex()) {
            if (item.sku == sku) {
                return i
            }
        }
        return -1
    }

    private val isMockMode: Boolean
        get() = arguments?.getBoolean(PARAM_MOCK_SKU, false) ?: false

    /**
     * Parses a JSON array asset into SkuDetailsItem objects; read or parse failures are rethrown
     * as Error instead of returning a partial list.
     */
    private fun loadMockItems(): List<SkuDetailsItem> {
        val result = mutableListOf<SkuDetailsItem>()
        try {
            val context = requireContext()
            val bytes = context.getAssets().open("subscriptions/mock_sku_items.json").readBytes()
            val text = String(bytes, Charsets.UTF_8)
            val array = JSONArray(text)
            val count = array.length()
            for (i in 0 until count) {
                val json = array.getJSONObject(i)
                val item = SkuDetailsItem.fromJson(json)
                result.add(item)
            }
        } catch (error: JSONException) {
            throw Error(error)
        } catch (error: IOException) {
            throw Error(error)
        }
        return result
    }

    /**
     * Wires two click paths that keep radio and row state in sync: a radio click checks only that
     * radio and selects the variant at its index, and a row click selects that row and checks the
     * radio at the same index.
     */
    private fun bindVariantView(variantView: View) {
        val radioContainer: ViewGroup? = variantView.findViewById(R.id.radio_container)
        if (radioContainer != null) {
            val radio = radioContainer.children.firstOrNull { it is RadioButton }
            if (radio != null) {
                // Throws IllegalStateException if the found child is not a RadioButton, and
                // smart-casts radio for the listener below.
                check(radio is RadioButton)
                radio.setOnClickListener {
                    for ((i, v) in radioButtons.withIndex()) {
                        val rb = v as RadioButton
                        // Identity comparison, so exactly the clicked radio ends up checked.
                        rb.isChecked = rb === radio
                        if (rb.isChecked) {
                            // variants[i] relies on radio i belonging to variant i, which holds
                            // because rows are bound in variant order.
                            selectVariant(variants[i])
                        }
                    }
                    for (vv in variantViews) {
                        vv.isSelected = vv === variantView
                    }

                }
                radioButtons.add(radio)
            }
        }

        variantView.setOnClickListener {
            // Stays -1 if this row is not in variantViews, which unchecks every radio.
            var selectedIndex = -1
            for ((i, v) in variantViews.withIndex()) {
                v.isSelected = v === variantView
                if (v.isSelected) {
                    selectedIndex = i
                }
                if (v.isSelected) {
                    selectVariant(variants[i])
                }
            }
            // if variantView is selected, select radiobutton
            for ((i, v) in radioButtons.withIndex()) {
                (v as RadioButton).isChecked = (selectedIndex == i)
            }
        }

        // Added after wiring, so this row's index equals its variant's index.
        variantViews.add(variantView)
    }

    /**
     * Single entry point for a selection: stores it, notifies the listener, then refreshes the
     * Next button's enabled state.
     */
    private fun selectVariant(variant: SubscriptionVariant) {
        selectedVariant = variant
        onSelectionChanged?.invoke(variant)
        updateNextButton()
    }

    /**
     * For MONTH and YEAR, scans variantItems for the item whose SKU matches the model's monthly or
     * yearly SKU; other periods return at once.
     */
    private fun trackVariant(variant: SubscriptionVariant) {
        val items = AppContext.getInstance().adsManager.model
        val period = variant.period
        var item: SkuDetailsItem? = null
        when (period) {
            Period.MONTH -> {
                for (i in variantItems) {
                    if (i.sku == items.monthlySku) {
                        item = i
                        break
                    }
                }
            }

            Period.YEAR -> {
                for (i in variantItems) {
                    if (i.sku == items.yearlySku) {
                        item = i
                        break
                    }
                }
            }

            else -> return
        }

    }

    /**
     * Copies variant text into the row; old_price may be absent from a layout, hence the null
     * check.
     */
    private fun bindVariantText(variantView: View, variant: SubscriptionVariant) {
        val duration = variantView.findViewById<TextView>(R.id.duration)
        duration.text = variant.duration
        val price = variantView.findViewById<TextView>(R.id.price)
        price.text = variant.price
        val summary = variantView.findViewById<TextView>(R.id.summary)
        summary.text = variant.summary
        val oldPrice = variantView.findViewById<TextView>(R.id.old_price)
        // A non-empty oldPrice is shown struck through; an empty one hides the view.
        val hasOldPrice = variant.oldPrice.isNotEmpty()
        if (oldPrice != null) {
            ViewUtils.setVisible(oldPrice, hasOldPrice)
            if (hasOldPrice) {
                oldPrice.text = variant.oldPrice
                // or adds the strike-through flag while keeping the other paint flags.
                oldPrice.paintFlags = oldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
        variantView.isEnabled = variantView.isEnabled
    }
}
