package app.sound2

import android.content.Context

/**
 * The sound manager of an Android screen: it keeps the application context, and its sounds are
 * read from the assets folder assetsPath.
 */
class SoundManager(context: Context, assetsPath: String) : app.sound.SoundManager(assetsPath) {
    val context: Context = context.applicationContext

    /**
     * Drops the listeners of the pools that were built on this manager.
     */
    fun dispose() {
        events.clear()
    }
}
