package core

/**
 * Where the values of the remote config come from, by key.
 */
interface RemoteConfigSource {
    fun getBoolean(key: String): Boolean

    fun getString(key: String): String?

    fun getLong(key: String): Long

    /**
     * The values built into the app, used until a downloaded config replaces them; a key without
     * a value reads as false, null or 0.
     */
    open class Default : RemoteConfigSource {
        private val values = HashMap<String, String>()

        fun put(key: String, value: String) {
            values[key] = value
        }

        override fun getBoolean(key: String): Boolean = values[key]?.toBooleanStrictOrNull() ?: false

        override fun getString(key: String): String? = values[key]

        override fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L
    }
}
