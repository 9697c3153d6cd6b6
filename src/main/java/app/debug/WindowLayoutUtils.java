/*
 * Writes the given display cutout mode directly into window layout params.
 */
package app.debug;

import android.view.WindowManager;

public abstract class WindowLayoutUtils {

	public static void setDisplayCutoutMode(WindowManager.LayoutParams params, int value) {
		params.layoutInDisplayCutoutMode = value;
	}
}
