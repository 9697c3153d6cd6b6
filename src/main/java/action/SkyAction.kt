package action

/** The photo editor's steps, in the order a new landscape goes through them. */
enum class SkyAction {
    ERASER_CHOICE,
    ROTATE,
    HORIZON_LEVEL,
    CROP,
    OUTLINE
}
