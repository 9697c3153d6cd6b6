package guide

import app.feature.StartupGuideController

/**
 * A request to show the guide of the landscape [landscapeId] (its card) over the main window;
 * the guide controller keeps it as its current request until it is shown.
 */
class LandscapeGuideRequest(val controller: StartupGuideController, val landscapeId: String) {
    /** Whether the landscape's cards are shown with the guide. */
    var showCards = false
}
