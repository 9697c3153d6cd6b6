/*
 * Explains why location access is needed before the permission dialog, and its Next button calls
 * the controller's onExplanationNext(), which asks for the permission. All text is localized. The
 * background-use note gains a sentence about ads for free licenses. The illustration is hidden on
 * compact screens outside portrait, and this is checked again on every configuration change.
 */
package app.onboarding

import ui.BaseFragment

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import config.FeatureFlags
import i18n.Strings

import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

class ExplanationFragment : BaseFragment() {
    init {
        uiStageTag = "ExplanationFragment"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView() throws if there is no view. The image rule depends on orientation, so it
        // must run again after a rotation.
        val view = requireView()
        updateImageVisibility(view)
    }

    override fun hasCustomTitle(): Boolean {
        return false
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)

        val button = view.findViewById<Button>(R.id.button)
        button.setText(Strings.localize("Next"))

        val onboarding = (activity as MainActivity).onboarding
        checkNotNull(onboarding)

        button.setOnClickListener { onboarding.onExplanationNext() }

        val topTextText = Strings.localize("Allow YoWindow to access your location")
        val topText = view.findViewById<TextView>(R.id.top_text)
        topText.setText(topTextText)

        val bottomTextText = Strings.localize("Get accurate weather forecast right for your location.")
        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.setText(bottomTextText)

        val backgroundInfoText = view.findViewById<TextView>(R.id.background_info)
        // The nested condition reduces to 8 (View.GONE) on API 30 and above and 0 (View.VISIBLE)
        // below, so the background note shows only on older releases.
        backgroundInfoText.setVisibility(if ((if (Build.VERSION.SDK_INT >= 30) 8 else 0) != 0) 8 else 0)

        var s = Strings.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // A free user sees both sentences joined by a space; a paid user sees only the first.
        if (YoModel.licenseManager.isFree) {
            s += " " + Strings.localize("This data is also used to support ads.")
        }

        backgroundInfoText.setText(s)

        updateImageVisibility(view)

        return view
    }

    private fun updateImageVisibility(view: View) {
        val image = view.findViewById<ImageView>(R.id.image)
        val visibility: Int
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so the local flag is 1 for portrait
        // and 0 for any other orientation.
        if (resources.getConfiguration().orientation != 1) {
            visibility = 0
        } else {
            visibility = 1
        }
        // The image is hidden only when the orientation is not portrait and
        // FeatureFlags.isCompactScreen() is true; every other combination shows it.
        image.setVisibility(if (visibility == 0 && FeatureFlags.isCompactScreen()) 8 else 0)
    }
}
