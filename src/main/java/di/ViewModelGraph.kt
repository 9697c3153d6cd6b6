package di

import androidx.lifecycle.ViewModel
import organizer.LandscapeOrganizerViewModel

/**
 * Builds the view models whose parts come from the app's model rather than from a no-argument
 * constructor; for now the landscape organizer's, which reads the catalogue from the model.
 */
class ViewModelGraph {
    fun <T : ViewModel> create(modelClass: Class<T>): ViewModel {
        if (modelClass == LandscapeOrganizerViewModel::class.java) return LandscapeOrganizerViewModel()
        throw IllegalArgumentException("Unknown view model " + modelClass.name)
    }

    companion object {
        @JvmStatic
        val instance by lazy { ViewModelGraph() }
    }
}
