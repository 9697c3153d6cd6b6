package mainscreen

import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi

object WindowHelper {
    /**
     * How the window uses the area beside a display cutout, one of
     * WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_*.
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.P)
    fun setCutoutMode(layoutParams: WindowManager.LayoutParams, mode: Int) {
        layoutParams.layoutInDisplayCutoutMode = mode
    }
}
