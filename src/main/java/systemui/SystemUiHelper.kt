package systemui

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.WindowCompat

object SystemUiHelper {
    /**
     * Lays the content under the status and navigation bars ([overlay]) or below them;
     * [lightBars] asks for dark bar icons.
     */
    @JvmStatic
    fun apply(activity: Activity?, decorView: ViewGroup, overlay: Boolean, lightBars: Boolean) {
        val window = activity?.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, !overlay)
        WindowCompat.getInsetsController(window, decorView).isAppearanceLightStatusBars = lightBars
    }
}
