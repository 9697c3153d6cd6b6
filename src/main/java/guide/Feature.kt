package guide

import app.model.GuideController

/**
 * A guide that shows one feature of the app (a dialog or a hint) when it is activated, and ends by
 * [finish].
 */
abstract class Feature(controller: GuideController) : Guide(controller) {
    override fun onActivate() {
        onShow()
    }

    protected open fun onShow() {}
}
