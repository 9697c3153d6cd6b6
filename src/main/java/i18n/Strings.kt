package i18n

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import java.util.Locale

/**
 * The app's own string tables: each locale has a table from the English text to its translation.
 * Texts that the current table lacks are shown as written.
 */
object Strings {
    /** The unlock section's text: a rewarded video of [count] views unlocks the landscape. */
    fun getRewardedVideoText(count: Int): String =
        format("Watch a short video to unlock the landscape for {0} days", count)

    fun getWatchVideoLabel(): String = get("Watch video")

    private val tables = mutableMapOf<String, JsonObject>()

    private var locale: String? = null

    private var language: String? = null

    /** The task that is loading a string table, if one is; the model's load waits for it. */
    @JvmField
    var loadTask: Task2? = null

    /** Fired when setLocale changes the locale. */
    @JvmField
    val localeChangeEvent = Signal<Event>()

    /** Right-to-left layout for the current locale. */
    @JvmField
    var rtl = false

    val isRtl: Boolean
        get() = rtl

    /** The platform's source of the texts that are not in the string tables, such as the app's name. */
    @JvmStatic
    var stringsProvider: StringsProvider? = null

    /** The app's name as the platform shows it; empty until a provider is set. */
    @JvmStatic
    fun appName(): String = stringsProvider?.appName() ?: ""

    @JvmStatic
    fun setStrings(locale: String, table: JsonObject) {
        tables[locale] = table
    }

    @JvmStatic
    fun setLocale(locale: String) {
        if (this.locale == locale) {
            return
        }
        this.locale = locale
        rtl = getLanguage(locale) in RTL_LANGUAGES
        localeChangeEvent.fire(Event())
    }

    @JvmStatic
    fun setLanguage(language: String) {
        this.language = language
    }

    @JvmStatic
    fun getLocale(): String? = locale

    @JvmStatic
    fun currentLocale(): String? = locale

    /**
     * The locale id of the string tables: the language, with Chinese split into "chs" (simplified)
     * and "cht" (traditional, for Taiwan, Hong Kong and Macau).
     */
    @JvmStatic
    fun getLocale(language: String, country: String?): String {
        val lang = normalizeLanguage(language)
        if (lang != "zh") {
            return lang
        }
        return if (country in TRADITIONAL_CHINESE_COUNTRIES) "cht" else "chs"
    }

    @JvmStatic
    fun getLanguage(locale: String): String = locale.substringBefore('_').substringBefore('-')

    @JvmStatic
    fun languageCode(locale: String?): String? = locale?.let { getLanguage(it) }

    /** Turns the old ISO codes that Java may still give into the current ones. */
    @JvmStatic
    fun normalizeLanguage(language: String): String {
        return when (val lang = language.lowercase(Locale.ROOT)) {
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> lang
        }
    }

    @JvmStatic
    fun toLocale(locale: String): Locale {
        return when (locale) {
            "chs" -> Locale.SIMPLIFIED_CHINESE
            "cht" -> Locale.TRADITIONAL_CHINESE
            else -> Locale(getLanguage(locale))
        }
    }

    @JvmStatic
    fun isRussian(): Boolean = (language ?: locale?.let { getLanguage(it) }) == "ru"

    /** The device's country, for the default units. */
    @JvmStatic
    fun isUs(): Boolean = Locale.getDefault().country == "US"

    @JvmStatic
    fun isUk(): Boolean = Locale.getDefault().country == "GB"

    @JvmStatic
    fun isRussia(): Boolean = Locale.getDefault().country == "RU"

    @JvmStatic
    fun isFinland(): Boolean = Locale.getDefault().country == "FI"

    /** Whether links to Facebook are left out: where it is blocked (Russia, China). */
    @JvmStatic
    fun isFacebookHidden(): Boolean = isRussia() || isRussian() || Locale.getDefault().country == "CN"

    /** The translation of key in the current table, or null when there is none. */
    @JvmStatic
    fun findTranslation(key: String): String? {
        val table = tables[locale ?: return null] ?: return null
        return (table[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    @JvmStatic
    fun translate(key: String): String = findTranslation(key) ?: key

    @JvmStatic
    fun get(key: String): String = translate(key)

    /** The label of a button that ends an edit. */
    @JvmStatic
    fun doneText(): String = translate("Done")

    @JvmStatic
    fun localize(key: String): String = translate(key)

    @JvmStatic
    fun getString(key: String): String = translate(key)

    /** Translates pattern, then puts the arguments in place of {0}, {1}... */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        var text = translate(pattern)
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
        return text
    }

    /** The reward offer of a paid landscape's trial: a video unlocks it for [days] days. */
    @JvmStatic
    fun rewardTrialText(days: Int): String = format("Watch a video and try the landscape for {0} days", days)

    /** Said when a landscape's trial was unlocked for [days] days. */
    @JvmStatic
    fun trialUnlockedText(days: Int): String = format("You can use it for {0} days", days)

    private val RTL_LANGUAGES = setOf("ar", "fa", "he", "ur")

    private val TRADITIONAL_CHINESE_COUNTRIES = setOf("TW", "HK", "MO")
}

/** The text of this key in the current string table. */
fun String.localize(): String = Strings.localize(this)
