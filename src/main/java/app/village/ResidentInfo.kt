/*
 * Holds a resident's wake and sleep hours, garland flag and optional kind.
 */
package app.village

class ResidentInfo(
    private val name: String,
    val wakeHour: Float,
    val sleepHour: Float,
    val hasGarland: Boolean = false,
    val kind: String? = null
)
