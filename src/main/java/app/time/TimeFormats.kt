/*
 * Returns the DateTimeFormats formatter, which follows the device's 24-hour setting.
 */
package app.time

object TimeFormats {
    @JvmStatic
    fun getDefault(): TimeFormatter = DateTimeFormats.getFormatter()
}
