package core

/**
 * Event names that several screens log under.
 */
object AnalyticsCategory {
    /** A user action: the event's "name" parameter tells which one. */
    const val CATEGORY_ACTION = "action"
}
