package screen

/**
 * The arguments a screen was opened with, as a map from key to value (taken from the bundle of
 * its intent or fragment).
 */
class ScreenArgs @JvmOverloads constructor(map: Map<String, Any> = emptyMap()) {
    private val values: MutableMap<String, Any> = LinkedHashMap(map)

    fun get(key: String): Any? = values[key]

    fun getString(key: String): String? = values[key] as String?

    fun getString(key: String, defaultValue: String): String = values[key] as String? ?: defaultValue

    fun getStringOrNull(key: String): String? = getString(key)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as Boolean? ?: defaultValue

    /** Throws when the key is missing. */
    fun getInt(key: String): Int = checkNotNull(values[key] as Int?) { "No value for $key" }

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun putAll(args: ScreenArgs) {
        values.putAll(args.values)
    }

    /** Nested arguments go in as a bundle of their own, so that they can ride in an intent. */
    fun putValue(key: String, args: ScreenArgs) {
        values[key] = app.device.mapToBundle(args.values)
    }

    /** The values, as read-only map (a bundle is built from it). */
    val map: Map<String, Any>
        get() = values

    fun toMap(): Map<String, Any> = LinkedHashMap(values)
}
