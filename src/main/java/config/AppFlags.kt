package config

/**
 * Flags of the app's build variant. ONE_PACK is the build that sells everything as one pack; this
 * build is not it.
 */
object AppFlags {
    const val ONE_PACK = false
}
