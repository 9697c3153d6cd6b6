package presenter

/**
 * A map that an activity shows, as MapFactory makes it for the activity.
 */
interface ActivityPresenter
