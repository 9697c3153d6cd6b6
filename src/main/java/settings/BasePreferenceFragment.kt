package settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * A settings screen's preference fragment; doCreate runs after the platform's onCreate. The
 * fragment listens to its preferences' clicks and changes itself: a screen registers it with
 * setOnPreferenceClickListener(this) / setOnPreferenceChangeListener(this) and overrides
 * onPreferenceClick / onPreferenceChange (by default a click is not handled and a change is
 * accepted).
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat(),
    Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener {
    protected open fun doCreate(bundle: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doCreate(savedInstanceState)
    }

    override fun onPreferenceClick(preference: Preference): Boolean = false

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean = true
}
