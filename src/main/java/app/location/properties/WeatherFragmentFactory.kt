package app.location.properties

import androidx.fragment.app.Fragment

/**
 * Makes the weather page that a location's properties hold. No such page is in the build (a
 * location's providers are set in the weather settings), so the view model keeps it hidden.
 */
object WeatherFragmentFactory {
    fun interface Creator {
        fun create(locationId: String?): Fragment
    }

    lateinit var creator: Creator
}
