package app.menu

import android.graphics.Typeface

/**
 * A typeface at a size in pixels; equal styles share one font face in a FontManager.
 */
data class FontStyle(val typeface: Typeface, val size: Int)
