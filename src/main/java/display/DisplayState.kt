package display

/**
 * How a landscape view is shown at the moment.
 */
class DisplayState
