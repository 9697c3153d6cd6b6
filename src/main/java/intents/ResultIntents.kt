package intents

import android.content.Intent
import organizer.LandscapeOrganizerResult

/**
 * Carries the landscape organizer's result in an intent's extras, so that whoever opened the
 * organizer (a window callback or the activity's caller) reads it back with [get].
 */
object ResultIntents {
    const val EXTRA_LANDSCAPE_ID = "selectedLandscapeId"
    const val EXTRA_RESULT_CODE = "resultCode"
    const val EXTRA_CHANGED = "changed"
    const val EXTRA_RESET = "reset"
    const val EXTRA_LOCATION_ID = "locationId"
    const val EXTRA_GEO_LANDSCAPE = "isGeoLandscape"

    @JvmStatic
    fun put(result: LandscapeOrganizerResult, intent: Intent) {
        intent.putExtra(EXTRA_LANDSCAPE_ID, result.landscapeId)
        intent.putExtra(EXTRA_RESULT_CODE, result.resultCode)
        intent.putExtra(EXTRA_CHANGED, result.changed)
        intent.putExtra(EXTRA_RESET, result.reset)
        intent.putExtra(EXTRA_LOCATION_ID, result.locationId)
        intent.putExtra(EXTRA_GEO_LANDSCAPE, result.isGeoLandscape)
    }

    /** The same as [put]; the organizer activity's name for it. */
    @JvmStatic
    fun putInto(result: LandscapeOrganizerResult, intent: Intent) = put(result, intent)

    /** Null when the intent carries no organizer result. */
    @JvmStatic
    fun get(intent: Intent?): LandscapeOrganizerResult? {
        if (intent == null || !intent.hasExtra(EXTRA_RESULT_CODE)) return null
        val result = LandscapeOrganizerResult(
            intent.getStringExtra(EXTRA_LANDSCAPE_ID),
            intent.getIntExtra(EXTRA_RESULT_CODE, LandscapeOrganizerResult.RESULT_OK)
        )
        result.changed = intent.getBooleanExtra(EXTRA_CHANGED, false)
        result.reset = intent.getBooleanExtra(EXTRA_RESET, false)
        result.locationId = intent.getStringExtra(EXTRA_LOCATION_ID)
        result.isGeoLandscape = intent.getBooleanExtra(EXTRA_GEO_LANDSCAPE, false)
        return result
    }
}
