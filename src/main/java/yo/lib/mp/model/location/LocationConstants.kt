package yo.lib.mp.model.location

/**
 * Country facts that the app's features rest on; countries are given by their geoname ids or
 * their ISO codes.
 */
object LocationConstants {
    const val GEONAME_ID_JAPAN = "1861060"
    const val GEONAME_ID_AUSTRALIA = "2077456"

    /**
     * European countries that the Rallelix radar covers.
     */
    private val RALLELIX_EUROPEAN_COUNTRIES = setOf(
        "2782113", // Austria
        "2802361", // Belgium
        "732800", // Bulgaria
        "3202326", // Croatia
        "146669", // Cyprus
        "3077311", // Czechia
        "2623032", // Denmark
        "453733", // Estonia
        "660013", // Finland
        "3017382", // France
        "2921044", // Germany
        "390903", // Greece
        "719819", // Hungary
        "2629691", // Iceland
        "2963597", // Ireland
        "3175395", // Italy
        "458258", // Latvia
        "597427", // Lithuania
        "2960313", // Luxembourg
        "2562770", // Malta
        "2750405", // Netherlands
        "3144096", // Norway
        "798544", // Poland
        "2264397", // Portugal
        "798549", // Romania
        "3057568", // Slovakia
        "3190538", // Slovenia
        "2510769", // Spain
        "2661886", // Sweden
        "2658434", // Switzerland
        "2635167" // United Kingdom
    )

    /**
     * ISO codes of the CIS countries.
     */
    private val CIS_COUNTRY_CODES = setOf("RU", "BY", "UA", "KZ", "KG", "TJ", "UZ", "AM", "AZ", "MD", "TM")

    /**
     * Countries whose weekend is Friday and Saturday; Iran rests on Friday only.
     */
    private val FRIDAY_SATURDAY_WEEKEND_CODES = setOf("EG", "SA", "IL", "QA", "KW", "BH", "OM", "JO", "DZ", "SD", "YE", "LY", "IQ", "BD")
    private const val FRIDAY_WEEKEND_CODE = "IR"

    @JvmStatic
    fun isRallelixEuropeanRadarCountry(countryId: String?): Boolean = countryId in RALLELIX_EUROPEAN_COUNTRIES

    /**
     * Europe, Japan and Australia have Rallelix radar maps.
     */
    @JvmStatic
    fun isRallelixRadarCountry(countryId: String?): Boolean {
        return isRallelixEuropeanRadarCountry(countryId) || countryId == GEONAME_ID_JAPAN || countryId == GEONAME_ID_AUSTRALIA
    }

    @JvmStatic
    fun isCisCountryCode(countryCode: String?): Boolean = countryCode?.uppercase() in CIS_COUNTRY_CODES

    /**
     * [dayOfWeek] as java.util.Calendar counts it (Sunday 1 ... Saturday 7). Saturday and Sunday
     * unless the country rests on other days.
     */
    @JvmStatic
    fun isWeekendDay(countryCode: String?, dayOfWeek: Int): Boolean {
        val code = countryCode?.uppercase()
        if (code == FRIDAY_WEEKEND_CODE) return dayOfWeek == 6
        if (code in FRIDAY_SATURDAY_WEEKEND_CODES) return dayOfWeek == 6 || dayOfWeek == 7
        return dayOfWeek == 7 || dayOfWeek == 1
    }
}
