package entities

/**
 * The row of the showcase table; reserved is always written as 0.
 */
data class ShowcaseEntity(
    val id: Long,
    val timestamp: String,
    val groupCount: Int,
    val reserved: Long,
    val versionCheckTimestamp: Long,
    val serverJson: String,
)
