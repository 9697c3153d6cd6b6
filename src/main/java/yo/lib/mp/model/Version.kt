package yo.lib.mp.model

/**
 * The build's version kind: RELEASE is false in development builds.
 */
object Version {
    @JvmField
    var RELEASE: Boolean = false
}
