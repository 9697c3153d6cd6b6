package device

import android.content.Intent

object IntentHelper {
    /**
     * Copies every extra of [from] into [to]; extras already in [to] under the same key are
     * replaced.
     */
    @JvmStatic
    fun copyExtras(from: Intent, to: Intent) {
        val extras = from.extras ?: return
        to.putExtras(extras)
    }
}
