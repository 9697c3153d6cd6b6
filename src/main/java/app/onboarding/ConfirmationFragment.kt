/*
 * Asks the user to confirm the location found by IP lookup. It shows that location's title with
 * Yes and No buttons that report back to the hosting MainActivity's onboarding controller. Yes
 * saves the location; No ends onboarding without saving.
 */
package app.onboarding

import ui.BaseFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import i18n.Strings

import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection

class ConfirmationFragment : BaseFragment() {
    init {
        uiStageTag = "ConfirmationFragment"
    }

    override fun hasCustomTitle(): Boolean {
        return false
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        // Throws if the host is not a MainActivity or has no onboarding controller.
        val onboarding = (activity as MainActivity).onboarding
        checkNotNull(onboarding)

        val okButton = view.findViewById<Button>(R.id.right_button)
        okButton.isActivated = true
        okButton.setText(Strings.localize("Yes"))
        okButton.setOnClickListener { onboarding.onConfirmationOk() }

        val noButton = view.findViewById<Button>(R.id.left_button)
        noButton.setText(Strings.localize("No"))
        noButton.setOnClickListener { onboarding.onConfirmationNo() }

        val topText = view.findViewById<TextView>(R.id.top_text)

        // The controller shows this fragment only after ipLocationInfo is set, so a null here
        // throws rather than showing an empty title.
        val ipLocationInfo = onboarding.ipLocationInfo ?: throw NullPointerException("ipLocationInfo is null")
        val locationId = ipLocationInfo.resolveCityId()
        val entry = LocationInfoCollection.get(locationId)
        topText.setText(entry.formatTitle())

        view.findViewById<TextView>(R.id.bottom_text).setText(Strings.localize("Is this your location?"))

        return view
    }
}
