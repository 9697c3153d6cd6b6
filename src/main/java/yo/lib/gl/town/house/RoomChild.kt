package yo.lib.gl.town.house

/**
 * Base for things living inside a room; subclasses react through doPlay and doUpdateLight.
 */
open class RoomChild(@JvmField var room: Room) {

    var isDisposed: Boolean = false
        protected set
    @JvmField
    protected var isPlay: Boolean = false
    @JvmField
    protected var ct: FloatArray? = null
    @JvmField
    protected var airCt: FloatArray? = null

    open fun attach() {}

    open fun detach() {}

    open fun dispose() {
        isDisposed = true
    }

    /**
     * Virtual function called on room play status change
     * isPlay is already changed when this function is called.
     */
    protected open fun doPlay(isPlay: Boolean) {}

    /**
     * Extending classes must override this function if they want to get light this.ct and this.airCt are already set
     */
    protected open fun doUpdateLight() {}

    val house: House
        get() = room.house

    /**
     * Calls with an unchanged state are dropped, so doPlay only runs on a real change.
     */
    fun roomPlayChange(isPlay: Boolean) {
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        doPlay(isPlay)
    }

    /**
     * Stores both transforms before the hook, so doUpdateLight can read them from the fields.
     */
    fun updateLight(ct: FloatArray, airCt: FloatArray) {
        this.ct = ct
        this.airCt = airCt
        doUpdateLight()
    }

}
