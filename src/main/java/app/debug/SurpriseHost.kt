package app.debug

import android.app.Activity

/**
 * What the surprise menu needs from its owner: the activity its dialog and links open over, the
 * screen that plays the surprises, and whether the Amelie clouds may be offered.
 */
interface SurpriseHost {
    val mainActivity: Activity

    val playerHost: PlayerHost

    val isAmelieEnabled: Boolean

    /** Gives the screen the surprises play on, as it is when asked. */
    interface PlayerHost {
        val screen: HostScreen
    }
}
