package guide

import androidx.appcompat.app.AlertDialog
import app.feature.AndroidGuideController
import i18n.Strings

/**
 * The tutorial step that introduces the landscapes: "Select a landscape" opens the landscape
 * organizer and completes the step. [isFirst] starts it with a greeting, [isAnimated] shows the
 * dialog with the window animation, [isSkippable] adds "Skip", which skips the step.
 */
class LandscapeTutorialStep(private val host: AndroidGuideController) : Feature(host) {
    var isFirst = false
    var isAnimated = false
    var isSkippable = false
    private var dialog: AlertDialog? = null

    init {
        showAtOnce = true
    }

    override fun onShow() {
        val fragment = host.mainFragment
        val builder = AlertDialog.Builder(fragment.requireActivity())
        if (isFirst) {
            builder.setTitle(Strings.translate("Welcome"))
        }
        builder.setMessage(Strings.translate("Open any landscape for free"))
        builder.setCancelable(isSkippable)
        builder.setPositiveButton(Strings.translate("Select a landscape")) { _, _ ->
            complete()
            fragment.landscapeOrganizerController.openLandscapeOrganizer()
        }
        if (isSkippable) {
            builder.setNegativeButton(Strings.translate("Skip")) { _, _ -> dismiss() }
        }
        builder.setOnDismissListener { if (isSkippable) dismiss() else complete() }
        val d = builder.create()
        if (!isAnimated) {
            d.window?.setWindowAnimations(0)
        }
        dialog = d
        d.show()
    }

    override fun onDeactivate() {
        val d = dialog ?: return
        dialog = null
        d.setOnDismissListener(null)
        d.dismiss()
    }
}
