/*
 * Holds a formatted temperature, a weather icon index and an updated flag.
 */
package app.weather

data class Weather(
    val temperature: String,
    val iconIndex: Int,
    val isUpdated: Boolean,
)
