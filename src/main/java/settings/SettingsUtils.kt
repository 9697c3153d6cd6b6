/*
 * Reads a setting's text, returning default when the key is absent.
 */
@file:JvmName("SettingsUtils")

package settings

fun SettingsStore.getString(key: String, default: String? = null): String? = get(key) ?: default
