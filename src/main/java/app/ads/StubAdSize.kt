/*
 * Ad size that keeps the given width and height but reports zero pixels.
 */
package app.ads

import android.content.Context
import ads.AdSize

class StubAdSize(w: Int, h: Int) : AdSize(Any()) {
    init {
        width = w
        height = h
    }

    override fun getSizeInPixels(context: Context): Int {
        return 0
    }
}
