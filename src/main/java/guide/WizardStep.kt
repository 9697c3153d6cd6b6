package guide

import androidx.appcompat.app.AlertDialog
import app.feature.AndroidGuideController
import i18n.Strings

/**
 * One step of the first-start wizard: a dialog with "Next" (the step is done) and "Skip" (the
 * step, and so the wizard, is skipped).
 */
open class WizardStep(private val host: AndroidGuideController) : Feature(host) {
    var title: String = Strings.translate("Welcome")
    var message: String = Strings.translate("Swipe the landscape to see the weather later in the day.")
    private var dialog: AlertDialog? = null

    init {
        showAtOnce = true
    }

    override fun onShow() {
        val builder = AlertDialog.Builder(host.mainFragment.requireActivity())
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setPositiveButton(Strings.translate("Next")) { _, _ -> complete() }
        builder.setNegativeButton(Strings.translate("Skip")) { _, _ -> dismiss() }
        builder.setOnDismissListener { dismiss() }
        val d = builder.create()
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
