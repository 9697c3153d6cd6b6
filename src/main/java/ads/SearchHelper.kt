package ads

/**
 * Stand-in: the search-ads helper of the location search list. No ad network is reached; it
 * keeps the settings it is given (personalized ads, search source, ads flag) and shows no ads.
 */
class SearchHelper(val personalizedAdsEnabled: Boolean) {
    var searchSource: String? = null
        private set
    var adsFlag = false
        private set
    var isDisposed = false
        private set

    fun setSearchSource(source: String) {
        searchSource = source
    }

    fun setAdsFlag(flag: Boolean) {
        adsFlag = flag
    }

    /** A row of the list came into view; no ad is placed between rows. */
    fun onItemShown(position: Int) {}

    fun dispose() {
        isDisposed = true
    }
}
