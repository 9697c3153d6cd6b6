package yo.lib.mp.model

/**
 * The store this build is published through.
 */
enum class Store {
    PLAY_STORE,
    HUAWEI,
    AMAZON,
    BETA
}
