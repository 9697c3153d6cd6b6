package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Base of the screens' view models: an androidx ViewModel whose onCleared the screens override to
 * drop their observers and cancel their tasks.
 */
abstract class BaseViewModel : ViewModel() {
    override fun onCleared() {
    }
}
