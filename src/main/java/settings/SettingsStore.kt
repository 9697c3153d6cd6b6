/*
 * Keeps settings as strings in one private shared-preferences file that is opened on first use.
 * Booleans and longs are written as text and parsed back when read, with the given default used
 * when a value is missing or unreadable.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import core.AppContext

/**
 * The model's key-value settings, kept apart from the options tree; every value is stored as text
 * in the app's shared preferences.
 */
object SettingsStore {
    const val FILE_NAME = "settings"

    private val prefs: SharedPreferences by lazy {
        AppContext.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun get(key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun setString(key: String, value: String?) {
        // A null value deletes the key, so a later get returns null.
        if (value == null) remove(key) else prefs.edit().putString(key, value).apply()
    }

    /**
     * Only the exact text "true" or "false" parses; anything else, such as "1", gives the default.
     */
    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean = get(key)?.toBooleanStrictOrNull() ?: default

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        setString(key, value.toString())
    }

    @JvmStatic
    fun getLong(key: String, default: Long): Long = get(key)?.toLongOrNull() ?: default

    @JvmStatic
    fun setLong(key: String, value: Long) {
        setString(key, value.toString())
    }

    @JvmStatic
    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
