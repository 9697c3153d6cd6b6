/*
 * Binds a Station into a list row. It builds a subtitle from region, title and distance, shows
 * weather text and an icon when present, mirrors the selection in a radio button, shows a promo
 * marker and picks the icon background from availability. Clicks on the row and on the radio
 * button both go through the single callback set by setOnItemClick, carrying the holder's current
 * adapter position. The companion formatter writes into any SpannableStringBuilder, so it can also
 * be used without a holder.
 */
package app.ui.list

import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.debug.ListItem
import model.Station
import ui.ViewUtils
import app.units.Localizer
import app.widget2.IconSetStyler
import yo.lib.mp.model.YoModel
import yo.app.R

class StationViewHolder(itemView: View) : TextItemViewHolder(itemView) {
    /**
     * Reused across binds instead of allocating a new builder. updateSubtitle clears it before
     * each format.
     */
    private val subtitleBuffer: SpannableStringBuilder = SpannableStringBuilder()

    /**
     * These getters call findViewById on every access, with no cached reference.
     */
    private val iconView: ImageView
        get() = itemView.findViewById(R.id.icon)

    private val promoView: View
        get() = itemView.findViewById(R.id.promo)

    private val addressView: View
        get() = itemView.findViewById(R.id.address)

    private val selectionButton: RadioButton
        get() = itemView.findViewById(R.id.selection)

    private val nameView: TextView
        get() = itemView.findViewById(R.id.name)

    private val weatherIcon: ImageView
        get() = itemView.findViewById(R.id.weather_icon)

    private var onItemClick: ((Int) -> Unit)? = null

    private fun pickBackground(selected: Boolean): Int {
        return if (selected) R.drawable.bg_station_selected else R.drawable.bg_station
    }

    override fun bind(position: Int, item: ListItem) {
        super.bind(position, item)

        // Throws ClassCastException for non-Station items. After this line, item is smart-cast to
        // Station.
        item as Station

        updateSubtitle(item)
        val hasSubtitle = subtitleBuffer.isNotEmpty()
        ViewUtils.setVisible(subtitleView, hasSubtitle)
        if (hasSubtitle) {
            subtitleView.text = subtitleBuffer
        }
        // True only when weather exists and its condition is not blank. The address shows only
        // when weather is null, so weather with a blank condition hides both the address and the
        // name.
        val hasWeatherText = item.weather?.condition.isNullOrBlank().not()

        ViewUtils.setVisible(addressView, item.weather == null)
        ViewUtils.setVisible(nameView, hasWeatherText)
        ViewUtils.setVisible(weatherIcon, hasWeatherText)


        item.weather?.let {
            nameView.text = it.condition
            // The image resource id is IconSetStyler's default value offset by the weather's
            // iconIndex.
            weatherIcon.setImageResource(IconSetStyler.getDefaultValue() + it.iconIndex)
        }

        selectionButton.isChecked = item.isSelected


        // Consumes touches so the radio button does not toggle itself; the click is reported on release
        selectionButton.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                onItemClick?.invoke(bindingAdapterPosition)
            }
            true
        }

        // A tap anywhere on the row reports the same position as releasing a touch on the radio
        // button.
        itemView.setOnClickListener {
            onItemClick?.invoke(bindingAdapterPosition)
        }
        // The promo marker is shown only for promo stations when the license is not unlimited.
        val hidePromo = YoModel.licenseManager.isUnlimited || item.isPromo.not()

        ViewUtils.setVisible(promoView, hidePromo.not())

        // pickBackground receives the negation of isAvailable, so unavailable stations get
        // bg_station_selected.
        val background = ViewUtils.getDrawable(itemView, pickBackground(item.isAvailable.not()))

        iconView.setImageDrawable(background)
    }

    fun setOnItemClick(block: (Int) -> Unit) {
        onItemClick = block
    }

    private fun updateSubtitle(item: Station) {
        subtitleBuffer.clear()
        formatSubtitle(subtitleBuffer, item)
    }

    companion object SubtitleFormatter {
        /**
         * Clears the builder, then appends region, a space and title, then " - " and the distance.
         * The distance is multiplied by 1000 before formatting, and a NaN distance is skipped.
         * Example: region "North", title "Hill", distance 2.5 gives "North Hill - " followed by
         * the formatted value for 2500. Returns the same builder it was given.
         */
        fun formatSubtitle(stringBuilder: SpannableStringBuilder, item: Station): CharSequence {
            stringBuilder.clear()
            item.region?.let {
                stringBuilder.append(it)
            }
            item.title?.let {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(it)
                if (item.isTitleBold) {
                    // length minus the title's length is where the just-appended title starts, so
                    // only the title is bolded.
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stringBuilder.length - it.length,
                        stringBuilder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            if (item.distance.isNaN().not()) {
                val distance = Localizer.formatAspectValue(
                    "distance",
                    item.distance * 1000,
                    true
                )

                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(distance)
            }
            return stringBuilder
        }
    }
}
