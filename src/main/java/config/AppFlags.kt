package config

/**
 * Flags of the app's build variant. ONE_PACK is the build that sells everything as one pack; this
 * build is not it.
 */
object AppFlags {
    const val ONE_PACK = false

    /** The TV screen's "more" button (the debug menu) is not in this build. */
    const val showMoreButton = false

    /** A hidden HUD stops just above the top edge rather than far past it. */
    const val hideHudOffscreen = false
}
