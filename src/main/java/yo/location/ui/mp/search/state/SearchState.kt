package yo.location.ui.mp.search.state

/** What the location search view shows below its editor. */
enum class SearchState {
    STATE_NOT_SET,
    STATE_DEFAULT,
    STATE_PROGRESS,
    STATE_ERROR,
    STATE_NO_RESULTS,
    STATE_HOME_SEARCH,
    STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION,
}
