/*
 * Fills a row with a localized offer to remove limitations, writing title and summary on every
 * bind. The license manager's billing model must exist, or checkNotNull throws. When it is
 * unlocked for people without an unlimited subscription, both texts are replaced with fixed,
 * non-localized strings.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    private var titleView: TextView? = null
    private var summaryView: TextView? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        titleView = view.findViewById<View> (R.id.title) as TextView
        titleView!!.text = Strings.localize("Remove limitations")
        summaryView = view.findViewById<View> (R.id.summary) as TextView
        // The two phrases are localized separately, joined with ". ", and the joined text is
        // localized once more.
        summaryView!!.text = Strings.localize(Strings.localize("No ads") + ". " + Strings.localize("All landscapes available") + ".")
        val billingModel = YoModel.licenseManager.billingModel
        checkNotNull(billingModel)
        // Both conditions must hold; an unlimited subscriber keeps the default offer texts.
        if (billingModel.isUnlockedForPeople && !billingModel.isUnlimitedSubscribed) {
            titleView!!.text = "Временно разблокировано"
            summaryView!!.text = "Пока не вернется возможность оплаты"
        }
    }
}
