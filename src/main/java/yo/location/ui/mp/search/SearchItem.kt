package yo.location.ui.mp.search

import app.flags.FlagSet

/**
 * One entry of the location search list; presses on it travel as PressEvent, which carries it as
 * a FlagSet.
 */
class SearchItem : FlagSet()
