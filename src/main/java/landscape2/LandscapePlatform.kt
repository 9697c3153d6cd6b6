package landscape2

/**
 * What a landscape context asks of the app that shows it: whether the display is the simple one,
 * the switch for the context's sounds, and the app around it.
 */
class LandscapePlatform(private val context: LandscapeContext) {
    /**
     * A simple display opens a landscape at once, without the opening zoom.
     */
    var isSimple = false

    val sound = Sound()

    val app: App? = App()

    inner class Sound {
        /**
         * Off mutes the context's sound pool; sounds also stay muted while the context is paused.
         */
        var isEnabled = true
            set(value) {
                if (field == value) return
                field = value
                context.updateSoundMute()
            }
    }

    /**
     * The app as landscapes see it: its settings.
     */
    inner class App {
        val settings = Settings()
    }

    inner class Settings {
        /**
         * The UI skin the app lays its controls out on.
         */
        val skinRegistry: Skin? = Skin()
    }

    /**
     * The UI skin's size in pixels: the surface the renderer draws on.
     */
    inner class Skin {
        val width: Int
            get() = context.renderer.getWidth()
        val height: Int
            get() = context.renderer.getHeight()
    }
}
