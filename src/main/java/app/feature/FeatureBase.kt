package app.feature

import guide.Feature

/**
 * A feature shown in a dialog: [doShow] opens it when the feature is activated, [doFinish] closes it
 * when the feature ends.
 */
abstract class FeatureBase(controller: AndroidGuideController) : Feature(controller) {
    /** Set when the user confirmed the feature's offer. */
    var confirmed = false

    /** True while the feature runs. */
    val isActive: Boolean
        get() = isStarted && !isFinished

    override fun onShow() {
        doShow()
    }

    override fun onFinish() {
        super.onFinish()
        doFinish()
    }

    protected abstract fun doShow()

    protected open fun doFinish() {}

    fun finishGuide() {
        finish()
    }
}
