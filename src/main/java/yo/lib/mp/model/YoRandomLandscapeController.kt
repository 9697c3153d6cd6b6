package yo.lib.mp.model

/**
 * The random landscape as the model sees it: the landscape shown now, the one prepared to come
 * next, and whether the current one is due to be replaced.
 */
abstract class YoRandomLandscapeController {
    abstract var currentId: String

    abstract var nextId: String?

    abstract val isCurrentExpired: Boolean
}
