package activity

import app.debug.LandscapeOrganizerController

/** Opens the landscape picker of the main screen. */
fun openLandscapePicker(navigator: LandscapeOrganizerController) {
    navigator.openLandscapeOrganizer()
}
