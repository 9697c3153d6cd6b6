package entities

/**
 * A row of the showcase group table.
 */
data class GroupEntity(
    val id: Long,
    val groupId: Long,
    val showcaseId: Long,
    val serverJson: String,
    val localJson: String,
)
