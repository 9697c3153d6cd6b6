package yo.lib.mp.model

/**
 * The edition of the app that this build is: the free one, or the unlimited one with everything
 * unlocked.
 */
enum class Edition {
    FREE,
    UNLIMITED
}
