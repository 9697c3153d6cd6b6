package app.tutorial

/**
 * Sizes of the tutorials drawn over the landscape: [scale] multiplies the tutorial's images (the
 * finger and its hints) on top of the screen density.
 */
object TutorialParams {
    var scale = 1f
}
