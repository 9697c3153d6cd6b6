/*
 * Base for one-shot promotional dialogs about new features. The dialog is built lazily on the
 * host's main fragment context and styled in init, so that fragment must have a context when a
 * subclass is constructed. Subclass init blocks then override the texts and images. Confirm,
 * cancel and dismiss forward to onNext, onCancel and markSeen, and a dismissal also finishes the
 * feature.
 */
package app.feature

import android.content.Context
import app.dialog.TopImageDialog
import i18n.Strings
import yo.app.R

abstract class PromoFeature(host: AndroidGuideController) : FeatureBase(host) {
    private val dialogLazy = lazy { PromoDialog(this, host.mainFragment.requireContext())  }

    val dialog: PromoDialog
        get() = dialogLazy.value

    init {
        dialog.setLayoutResource(R.layout.new_feature_dialog_layout)
        dialog.setCaption(Strings.translate("New"))
        dialog.setButtonText(Strings.translate("Try"))
    }

    override fun doShow() {
        dialog.show()
    }

    override fun doFinish() {
        super.doFinish()
        dialog.dismissDialog()
    }

    abstract fun onNext()

    protected abstract fun onCancel()

    protected abstract fun markSeen()

    class PromoDialog(private val feature: PromoFeature, context: Context) : TopImageDialog(context) {
        override fun onConfirm() {
            feature.onNext()
        }

        override fun onCancel() {
            feature.onCancel()
        }

        override fun onDismiss() {
            feature.markSeen()
            // A closed dialog ends the feature, so the next guide can show.
            if (!feature.isFinished) feature.finish()
        }
    }
}
