/*
 * A promo guide that offers opening any landscape for free. The constructor fills in the inherited
 * promo dialog: title, no summary, button text and image. Its action opens the landscape
 * organizer. Cancelling completes the guide only after the offer was confirmed. Marking it seen is
 * skipped until the dialog's delay has passed.
 */
package app.feature

import app.bridge.Analytics
import i18n.Strings
import app.debug.MainFragment
import yo.app.MainActivity2
import yo.app.AppResources
import yo.lib.mp.model.options.GeneralOptions

class OpenAnyLandscapeGuide: PromoFeature {

    constructor(controller: AndroidGuideController) : super(controller) {
        dialog.setTitle(Strings.translate("Open any landscape for free"))
        dialog.setSummary(null)
        dialog.setButtonText(Strings.translate("Select a landscape"))
        dialog.setImageResource(AppResources.drawable.open_any_landscape)
    }

    override fun onNext() {
        // The controller's window must be a MainActivity2 whose fragment is a MainFragment, or
        // these casts throw.
        val fragment = controller.window as MainActivity2
        val mainFragment = fragment.fragment as MainFragment
        mainFragment.landscapeOrganizerController.openLandscapeOrganizer()
    }

    override fun onCancel() {
        // An unconfirmed cancel leaves the guide incomplete.
        if (!confirmed) return
        complete()
    }

    override fun markSeen() {
        // The seen flag and the analytics event are recorded only once the delay has passed, so a
        // dialog closed too early does not count as seen.
        if (!dialog.isDelayPassed()) return
        GeneralOptions.wasOpenAnyLandscapeSeen = true
        Analytics.logEvent("open_any_landscape_offered", null)
    }

}
