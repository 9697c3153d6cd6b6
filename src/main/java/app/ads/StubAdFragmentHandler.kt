package app.ads

import androidx.fragment.app.Fragment
import app.ads2.AdTaskHost
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2

/**
 * Reports ads as disabled, and each loadTask read returns a new task that does nothing.
 */
class StubAdFragmentHandler : AdTaskHost {
    override val isEnabled: Boolean
        get() = false

    override val isAdFree: Boolean
        get() = false

    override fun getLoadTask(): Task2
        = FunctionTask { }

    /** No consent is asked for, so none is given: requests go out without personal data. */
    override fun hasConsent(): Boolean = false

    /** No ad network is reached, so there is nothing to ask consent for. */
    override fun isConsentRequired(): Boolean = false

    override fun isPersonalized(): Boolean = false

    override fun startAds() {

    }

    override fun attachFragment(fragment: Fragment) {

    }

}
