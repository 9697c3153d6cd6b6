/*
 * Builds a display label from a name and an error code, adding a question mark for "notProvided".
 * It also tests that same code against a loaded flag.
 */
package app.weather.panel

import rs.lib.mp.event.Signal

class MissingDataLabel {
    private val dispatcher = Signal()

    @JvmField
    var enabled = true

    private var loaded = true

    fun formatLabel(name: String, error: String): String {
        return if (error == "notProvided") {
            return "$name:  ?"
        } else {
            return name
        }
    }

    fun isMissingData(error: String): Boolean {
        // This is true only when the code is "notProvided" and `loaded` is false.
        return error == "notProvided" && !loaded
    }

    fun refresh() {
    }

    companion object {
    }

}
