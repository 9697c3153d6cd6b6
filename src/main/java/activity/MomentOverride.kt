package activity

/**
 * A local day and time that the main window shows instead of now; 0 leaves each unset.
 */
class MomentOverride {
    @JvmField
    var localDay: Long = 0L

    @JvmField
    var localTime: Long = 0L

    /** Whether a day or a time is set. */
    val isSet: Boolean
        get() = localDay != 0L || localTime != 0L
}
