package effects

import landscape2.LandscapeContext

/**
 * The effects that a landscape context owns; they end with the context.
 */
class LandscapeEffects(val context: LandscapeContext) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
