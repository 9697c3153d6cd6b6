/*
 * When invoked, marks the swipe-down tutorial as complete in the general options.
 */
package app.feature

import yo.lib.mp.model.options.GeneralOptions

private class SwipeDownCompleteAction : () -> Unit {
    override fun invoke() {
        GeneralOptions.isTutorialSwipeDownComplete = true
    }
}
