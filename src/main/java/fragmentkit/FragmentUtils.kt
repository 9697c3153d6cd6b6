package fragmentkit

import androidx.fragment.app.FragmentManager

/**
 * Fragment manager helpers.
 */
object FragmentUtils {
    /** Removes the fragment added under [tag], if there is one, at once. */
    @JvmStatic
    fun removeByTag(manager: FragmentManager, tag: String) {
        val fragment = manager.findFragmentByTag(tag) ?: return
        manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
    }
}
