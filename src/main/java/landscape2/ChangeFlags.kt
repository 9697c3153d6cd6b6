/*
 * Collects which parts of a landscape's state changed since the last validation. LandscapeContext
 * creates one on demand, sets its flags, stamps it with itself and dispatches it on its change
 * event before starting a new one.
 */
package landscape2

import yo.lib.mp.model.location.moment.MomentModelDelta

class ChangeFlags {
    var allChanged = false
    var delta: MomentModelDelta? = null
    var lightChanged = false
    var weatherChanged = false
    var airChanged = false
    var dayChanged = false
    var isPending = false
    private val sequence = ++counter
    lateinit var context: LandscapeContext


    /**
     * Lists each set flag on its own line, with a newline before each; isPending is not listed.
     */
    override fun toString(): String {
        var result = ""
        if (allChanged) {
            result += "\nall"
        }

        if (delta != null) {
            result += "\nmomentModelDelta...\n" + delta
        }

        if (weatherChanged) {
            result += "\nweather"
        }

        if (airChanged) {
            result += "\nair"
        }

        if (dayChanged) {
            result += "\nday"
        }

        if (lightChanged) {
            result += "\nlight"
        }

        return result
    }

    companion object {
        private var counter = 0F
    }
}
