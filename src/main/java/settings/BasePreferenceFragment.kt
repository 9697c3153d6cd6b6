package settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

/**
 * A settings screen's preference fragment; doCreate runs after the platform's onCreate.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat() {
    protected open fun doCreate(bundle: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doCreate(savedInstanceState)
    }
}
