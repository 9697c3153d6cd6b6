package yo.lib.mp.model.landscape

/**
 * The ids of the landscapes bundled with the app, in the order the organizer lists them, and
 * their short ids (the id without the "com.yowindow." prefix), which name their files (covers,
 * thumbnails) and comment threads.
 */
object NativeLandscapeIds {
    const val PREFIX = "com.yowindow."

    const val VILLAGE = "com.yowindow.village"
    const val VILLAGE2 = "com.yowindow.village2"
    const val TOWN = "com.yowindow.town"
    const val AMERICANA = "com.yowindow.americana"
    const val STATION = "com.yowindow.station"
    const val VALLEY = "com.yowindow.valley"
    const val SEASIDE = "com.yowindow.seaside"
    const val AIRPORT = "com.yowindow.airport"
    const val ORIENTAL = "com.yowindow.oriental"
    const val OCEAN = "com.yowindow.ocean"
    const val SKY = "com.yowindow.sky"

    /** Village2 is a debug landscape: [NativeLandscapeInfos] registers it only in debug builds. */
    @JvmField
    val ALL: List<String> = listOf(VILLAGE, TOWN, AMERICANA, STATION, VALLEY, SEASIDE, AIRPORT, ORIENTAL, OCEAN, SKY, VILLAGE2)

    /** A native landscape is one of the bundled ids. */
    @JvmStatic
    fun isNative(landscapeId: String?): Boolean = landscapeId != null && ALL.contains(landscapeId)

    /** The short id for a native id; any other id is returned as it is. */
    @JvmStatic
    fun findShortId(landscapeId: String): String =
        if (landscapeId.startsWith(PREFIX)) landscapeId.substring(PREFIX.length) else landscapeId
}
