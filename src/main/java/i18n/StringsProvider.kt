package i18n

/**
 * Gives Strings the texts that come from the platform rather than from the string tables.
 */
interface StringsProvider {
    fun appName(): String
}
