package config

/**
 * Text render switch: with nativeText, text fields lay out whole lines with bidi reordering and
 * render joined Arabic runs as one piece.
 */
object Strings {
    @JvmField
    var nativeText = true
}
