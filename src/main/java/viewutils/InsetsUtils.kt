package viewutils

import android.graphics.Insets
import android.view.WindowInsets

/** Window insets as the app's views take them. */
object InsetsUtils {
    /** The system bars' insets (API 29 and later). */
    fun getInsets(windowInsets: WindowInsets): Insets = windowInsets.systemWindowInsets

    /** Passes [windowInsets] on unchanged to the views below. */
    fun forward(windowInsets: WindowInsets): WindowInsets = windowInsets
}
