package overlay

/**
 * Where the radar's frame list stands: not asked yet, loading, loaded, or failed.
 */
enum class TileOverlayState {
    IDLE,
    LOADING,
    SUCCESS,
    ERROR;

    fun isSuccess(): Boolean = this == SUCCESS

    fun isError(): Boolean = this == ERROR

    fun isLoading(): Boolean = this == LOADING
}
