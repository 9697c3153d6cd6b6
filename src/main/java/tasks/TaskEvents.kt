package tasks

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.debug.MainFragment
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Screens that a fragment starts for a result (the settings screens that help opens): [start]
 * opens one, and [settings] fires with its [SettingsResult] when it returns. Listeners added to
 * [settings] are for that one return and are dropped after it. Made when the fragment is made.
 */
class TaskEvents(fragment: Fragment) {
    /** The subscription state changed; [active] tells whether a subscription is on now. */
    class SubscriptionEvent(val active: Boolean) : Event(TYPE_SUBSCRIPTION) {
        companion object {
            const val TYPE_SUBSCRIPTION = "subscription"
        }
    }

    /** What a screen started by [start] returned. */
    class SettingsResult(val resultCode: Int, val data: Intent?)

    @JvmField
    val settings = Signal<SettingsResult>()

    private val launcher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            settings.fire(SettingsResult(result.resultCode, result.data))
            settings.clear()
        }

    /**
     * Opens the screen of [intent] for [host], whose result [settings] gives. The window counts it
     * as a native window over it (paused), which the listener closes with onAfterNativePopupClosed.
     */
    fun start(host: MainFragment, intent: Intent) {
        host.onBeforeNativePopupOpen()
        launcher.launch(intent)
    }
}
