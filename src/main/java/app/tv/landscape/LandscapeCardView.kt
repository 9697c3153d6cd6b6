/*
 * A Leanback card that inflates a landscape item layout and shows one landscape's state as badges:
 * title or download count, trial, locked, selected and night markers. bind() sets the visibility
 * of each part from the item and records whether a bottom section has content. setActivated()
 * later shows that bottom section only while the card is activated and has such content. Child
 * views are looked up by id from the layout inflated in init.
 */
package app.tv.landscape

import ui.ViewUtils
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.c_2
import core.Clock
import landscape.organizer.LandscapeCardItem
import yo.app.R

class LandscapeCardView(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : c_2(context, attrs, defStyleAttr) {
    /**
     * Set in bind() from the landscape bound to this view.
     * setActivated() reads it.
     */
    var hasBottomSection: Boolean = false
    /**
     * These getters call findViewById on every read and cache nothing. The nested ones search only
     * inside their parent container.
     */
    val image: ImageView
        get() = findViewById<ImageView>(R.id.image)
    private val bottomContainer: ViewGroup
        get() = findViewById<ViewGroup>(R.id.bottom_container)
    private val downloadsContainer: ViewGroup
        get() = bottomContainer.findViewById<ViewGroup>(R.id.downloads_container)
    private val downloadsCount: TextView
        get() = downloadsContainer.findViewById<TextView>(R.id.text)
    private val nightContainer: ViewGroup
        get() = findViewById<ViewGroup>(R.id.night_container)
    private val title: TextView
        get() = titleContainer.findViewById<TextView>(R.id.text)
    private val titleContainer: LinearLayout
        get() = bottomContainer.findViewById<LinearLayout>(R.id.title_container)
    private val titleImage: ImageView
        get() = titleContainer.findViewById<ImageView>(R.id.image)
    private val lockedContainer: ViewGroup
        get() = findViewById<ViewGroup>(R.id.locked_container)
    private val lockedIcon: View
        get() = lockedContainer.findViewById<View>(R.id.iv_locked)
    private val selectedIcon: View
        get() = lockedContainer.findViewById<View>(R.id.selected)
    private val trialIcon: View
        get() = lockedContainer.findViewById<View>(R.id.trial)

    init {
        var inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.tv_landscape_organizer_landscape_item, this)
        setFocusableInTouchMode(true)
    }

    fun bind(item: LandscapeCardItem) {
        val landscape = item.landscape
        // True when the landscape has a title or a download count.
        hasBottomSection = landscape.showTitle or (landscape.downloadCount != null)
        // The title is cleared when hidden, so a rebound card does not keep a previous landscape's
        // text.
        if (landscape.showTitle) {
            title.text = landscape.title
        } else {
            title.text = ""
        }
        ViewUtils.setVisible(titleImage, landscape.isTrial)
        val selected = landscape.isSelected
        // The badge container appears if any of the three badges applies, before the individual
        // icons are chosen below.
        val hasLockedContainer = landscape.isLocked or landscape.isTrial or selected
        ViewUtils.setVisible(lockedContainer, hasLockedContainer)
        ViewUtils.setVisible(lockedIcon, landscape.isLocked)
        ViewUtils.setVisible(selectedIcon, false)
        ViewUtils.setVisible(trialIcon, landscape.isTrial)
        // Trial wins over locked, so a locked trial landscape shows the trial icon only.
        if (landscape.isTrial) {
            ViewUtils.setVisible(lockedIcon, false)
        }
        // A non-null download count replaces the title, so only one of the two shows in the bottom
        // section.
        val showDownloadCount = landscape.downloadCount != null
        ViewUtils.setVisible(downloadsContainer, showDownloadCount)
        ViewUtils.setVisible(title, !showDownloadCount)
        landscape.downloadCount?.let {
            // The count is widened to Long for Clock.formatCount.
            val count = (it).toLong()
            ViewUtils.setVisible(title, false)
            val countString = Clock.formatCount(count)
            downloadsCount.setText(countString)
        }

        ViewUtils.setVisible(nightContainer, landscape.isNight)
        // Selected overrides the earlier badge choices. For example, a locked trial landscape that
        // is selected shows only the selected icon.
        if (selected) {
            ViewUtils.setVisible(lockedContainer, true)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(selectedIcon, true)
            ViewUtils.setVisible(trialIcon, false)
        }
    }

    /**
     * bind() does not touch the bottom container, so its visibility is applied here. With no title
     * and no count, it stays hidden even when the card is activated.
     */
    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        var container = bottomContainer
        ViewUtils.setVisible(container, hasBottomSection and activated)
    }
}
