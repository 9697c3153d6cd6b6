package app.layout2

import android.graphics.Typeface

/**
 * The typefaces that the UI's font styles are made from.
 */
object FontFamilies {
    private val default: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }

    fun defaultFont(): Typeface = default
}
