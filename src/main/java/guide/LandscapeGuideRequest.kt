package guide

import app.model.GuideController

/**
 * A request to show the guide of the landscape [landscapeId] (its card) over the main window;
 * the guide controller keeps it as its current request until it is shown.
 */
class LandscapeGuideRequest(val controller: GuideController, val landscapeId: String) {
    /** Whether the landscape's cards are shown with the guide. */
    var showCards = false
}
