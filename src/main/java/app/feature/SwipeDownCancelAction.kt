/*
 * When invoked, marks the swipe-down tutorial as cancelled in the general options.
 */
package app.feature

import yo.lib.mp.model.options.GeneralOptions

private class SwipeDownCancelAction : () -> Unit {
    override fun invoke() {
        GeneralOptions.isTutorialSwipeDownCancelled = true
    }
}
