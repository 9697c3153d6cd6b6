/*
 * Supplies ViewModels. The landscape organizer model comes from ViewModelGraph, and any other
 * class is built through its public no-argument constructor, so a class without one makes
 * getConstructor throw.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import organizer.LandscapeOrganizerViewModel

import di.ViewModelGraph

class ViewModelFactory: ViewModelProvider.Factory {
    companion object {
        /**
         * Lazily created single instance, returned by the static create().
         */
        val instance by lazy {
            ViewModelFactory()
        }

        /** The shared factory. */
        @JvmStatic
        fun create(): ViewModelFactory = instance
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            return ViewModelGraph.instance.create(modelClass) as T;
        }

        return modelClass.getConstructor().newInstance();
    }
}
